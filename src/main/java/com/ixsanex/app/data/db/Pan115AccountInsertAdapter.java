/*
 * Binds a Pan115AccountEntity into an INSERT OR REPLACE on pan115_account, so a row that conflicts
 * on a unique key is replaced; bind positions 1 to 6 must follow the column order in createQuery.
 */
package com.ixsanex.app.data.db;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

public final class Pan115AccountInsertAdapter extends EntityInsertAdapter<Pan115AccountEntity> {

    @Override
    public void bind(SQLiteStatement statement, Pan115AccountEntity entity) {
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getCookie());
        statement.bindText(3, entity.getNickname());
        statement.bindText(4, entity.getRemark());
        // Booleans are stored as 0/1.
        statement.bindLong(5, entity.isPrimary() ? 1L : 0L);
        statement.bindLong(6, entity.getUpdatedAt());
    }

    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `pan115_account` (`id`,`cookie`,`nickname`,`remark`,`isPrimary`,`updatedAt`) VALUES (?,?,?,?,?,?)";
    }
}
