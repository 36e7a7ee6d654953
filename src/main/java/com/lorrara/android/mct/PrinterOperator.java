/*
 * Drives a printer exposed by another app as a bound AIDL service. The constructor starts and
 * binds the service, and the binder arrives later through the connection callback, which stores
 * the interface that print uses. close unbinds the service.
 */
package com.lorrara.android.mct;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class PrinterOperator {
  private static final String TAG = "PrinterOperator";
  private IWoyouService mPrinterService;
  private final Context mContext;
  private ServiceConnection connection;

  public PrinterOperator(Context context) {
    mContext = context;
    initPrinterService();
  }

  public void close() {
    // Clearing the field turns a second close into a no-op instead of a second unbind.
    if (connection != null)  mContext.unbindService(connection);
    connection = null;
  }

  /**
   * Needs onServiceConnected to have run first. Prints the text with font name "gh" at size 30,
   * then cuts the paper. A RemoteException is only logged, so the caller is never told that
   * printing failed.
   */
  void print(@NonNull String data) {
    try {
      mPrinterService.printTextWithFont(data, "gh", 30, null);
      mPrinterService.cutPaper(null);
    } catch (RemoteException e) {
      Log.d(TAG, "print error > " + e);
    }
  }

  private void initPrinterService() {
    ServiceConnection conn = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        mPrinterService = IWoyouService.Stub.asInterface(binder);
        Log.d(TAG, "onServiceConnected ------------------------>");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        mPrinterService = null;
        Log.d(TAG, "onServiceDisconnected ------------------------>");
      }
    };
    Intent intent = new Intent();
    intent.setPackage("woyou.aidlservice.jiuiv5");
    intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
    mContext.startService(intent);
    mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    connection = conn;
    Log.d(TAG, "initPrinterService ------------------------>");
  }
}
