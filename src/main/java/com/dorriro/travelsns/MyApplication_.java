/*
 * Extends MyApplication to record the running instance in a static field, open the ORMLite
 * DataHelper and create three DAOs before the parent's onCreate runs. getInstance returns that
 * instance, or whatever setForTesting stored last.
 */
package com.dorriro.travelsns;

import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;

import java.sql.SQLException;

public final class MyApplication_
    extends MyApplication
{

    private static MyApplication INSTANCE_;

    private DataHelper dataHelper_;

    public static MyApplication getInstance() {
        return INSTANCE_;
    }

    public static void setForTesting(MyApplication application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        // The instance and DAOs are in place before super.onCreate runs, so code reached from that
        // call can already use them.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        dataHelper_ = OpenHelperManager.getHelper(this, DataHelper.class);
        // Each DAO is created in its own try block, so one failure is only logged and leaves only
        // that field without a new DAO while the others are still created.
        try {
            messageDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), Message.class);
        } catch (SQLException e) {
            Log.e("MyApplication_", ("Could not create DAO messageDao"), e);
        }
        try {
            conversationItemDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), ConversationItem.class);
        } catch (SQLException e) {
            Log.e("MyApplication_", ("Could not create DAO conversationItemDao"), e);
        }
        try {
            userInfoDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), UserInfo.class);
        } catch (SQLException e) {
            Log.e("MyApplication_", ("Could not create DAO userInfoDao"), e);
        }
    }

}
