/*
 * Data-access contract for users: insert, delete, update, list all, and look up by id.
 */
package kh.fishingslot.casino.database.users;

import java.util.List;

public interface UserDao {
    void insert(User user);

    void delete(User user);

    void update(User user);

    List<User> getAll();

    User findById(Long id);
}
