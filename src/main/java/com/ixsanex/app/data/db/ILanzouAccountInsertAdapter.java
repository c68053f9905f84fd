/*
 * Supplies the insert SQL and parameter binding used by the DAO's upsert: `createQuery` returns a
 * ten-placeholder statement and `bind` fills the placeholders from one entity in the same column
 * order.
 */
package com.ixsanex.app.data.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

public final class ILanzouAccountInsertAdapter extends EntityInsertAdapter<ILanzouAccountEntity> {
    @Override
    public String createQuery() {
        // `OR REPLACE` makes a row that hits a uniqueness conflict delete the existing row and
        // insert this one instead of failing.
        return "INSERT OR REPLACE INTO `ilanzou_account` (`id`,`appToken`,`uuid`,`account`,`password`,`userId`,`nickname`,`remark`,`isPrimary`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(SQLiteStatement statement, ILanzouAccountEntity entity) {
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getAppToken());
        statement.bindText(3, entity.getUuid());
        statement.bindText(4, entity.getAccount());
        statement.bindText(5, entity.getPassword());
        statement.bindText(6, entity.getUserId());
        statement.bindText(7, entity.getNickname());
        statement.bindText(8, entity.getRemark());
        // Stored as 1 or 0, which the DAO reads back as nonzero-means-true.
        statement.bindLong(9, entity.isPrimary() ? 1 : 0);
        statement.bindLong(10, entity.getUpdatedAt());
    }
}
