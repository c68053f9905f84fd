/*
 * Supplies Room with the insert statement and positional bindings for storing a
 * GuangYaAccountEntity in the guang_ya_accounts table, used through EntityInsertAdapter's insert
 * methods.
 */
package com.ixsanex.app.data.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

public final class GuangYaAccountInsertAdapter extends EntityInsertAdapter<GuangYaAccountEntity> {
    @Override
    public String createQuery() {
        // OR REPLACE deletes any existing row that conflicts on a unique constraint and inserts
        // this one, so saving an account again overwrites it instead of failing.
        return "INSERT OR REPLACE INTO `guang_ya_accounts` (`id`,`accessToken`,`refreshToken`,`deviceId`,`deviceSign`,`account`,`nickname`,`remark`,`is_primary`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(SQLiteStatement statement, GuangYaAccountEntity entity) {
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getAccessToken());
        statement.bindText(3, entity.getRefreshToken());
        statement.bindText(4, entity.getDeviceId());
        statement.bindText(5, entity.getDeviceSign());
        statement.bindText(6, entity.getAccount());
        statement.bindText(7, entity.getNickname());
        statement.bindText(8, entity.getRemark());
        // The primary flag is stored as 1 or 0 in the is_primary column.
        statement.bindLong(9, entity.isPrimary() ? 1L : 0L);
        statement.bindLong(10, entity.getUpdatedAt());
    }
}
