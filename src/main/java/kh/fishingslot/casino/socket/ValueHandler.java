/*
 * Every accept method takes one boxed value and ignores it, so a subclass overrides only the
 * callbacks it needs.
 */
package kh.fishingslot.casino.socket;

public class ValueHandler {
    public void acceptFlag(Boolean flag){}

    public void acceptCode(Integer code) {}

    public void acceptToggle(Boolean toggle) {}

    public void acceptCount(Integer count) {}

    public void acceptIndex(Integer index) {}

    public void acceptLevel(Integer level) {}

    public void acceptStatus(Integer status) {}
}
