/*
 * Fills the inherited DAO fields before each broadcast is handled, then passes the broadcast to
 * MyReceiver.onReceive. Each DAO is built on the connection source of the DataHelper that
 * OpenHelperManager supplies. If a DAO fails to build, the error is logged and its field keeps its
 * previous value, which is null on first use.
 */
package com.dorriro.travelsns.jpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;

import java.sql.SQLException;

public final class MyReceiver_ extends MyReceiver
{
  private Context context_;
  private DataHelper dataHelper_;

  private void init_()
  {
    dataHelper_ = OpenHelperManager.getHelper(context_, DataHelper.class);

    try {
        conversationItemDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), ConversationItem.class);
    }
    catch (SQLException e) {
        Log.e("MyReceiver_", "Could not create DAO conversationItemDao", e);
    }
    try {
        messageDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), Message.class);
    }
    catch (SQLException e) {
        Log.e("MyReceiver_", "Could not create DAO messageDao", e);
    }
    try {
        userDao = RuntimeExceptionDao.createDao(dataHelper_.getConnectionSource(), UserInfo.class);
    }
    catch (SQLException e) {
        Log.e("MyReceiver_", "Could not create DAO userDao", e);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    context_ = context;

    // init_ must run before the superclass call, which reads all three DAOs.
    init_();
    super.onReceive(context, intent);
  }
}
