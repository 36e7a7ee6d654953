/*
 * Shows two balance pills, one for the corporate account and one for the user account, with text
 * amounts beside each. The layout is inflated into the view once, at construction, and the child
 * references are cached. Callers then push values through one of the two refresh overloads.
 * Amounts arrive as integers in hundredths and are shown with two decimals.
 */
package com.lorrara.android.mct;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Locale;

public class BalanceInfoView extends RelativeLayout {
  private BalancePillView mCorpChart;
  private BalancePillView mUserChart;

  private CustomFontTextView mCorpPaidLabel;
  private CustomFontTextView mCorpPaid;
  private CustomFontTextView mUserPaidLabel;
  private CustomFontTextView mUserPaid;
  private CustomFontTextView mCorpBalance;
  private CustomFontTextView mUserBalance;

  public BalanceInfoView(Context context) {
    super(context);
    initView(context);
  }

  public BalanceInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public BalanceInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public BalanceInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initView(context);
  }

  /**
   * Every constructor calls this, so the child fields are set before any refresh. The inflated
   * layout must contain all eight ids with matching view types.
   */
  private void initView(Context context){
    inflate(context, R.layout.layout_balance_info_v2, this);
    mCorpChart = findViewById(R.id.corp_pill);
    mUserChart = findViewById(R.id.user_pill);
    mCorpPaidLabel = findViewById(R.id.corp_paid_label);
    mCorpPaid = findViewById(R.id.corp_paid);
    mUserPaidLabel = findViewById(R.id.user_paid_label);
    mUserPaid = findViewById(R.id.user_paid);
    mCorpBalance = findViewById(R.id.corp_balance);
    mUserBalance = findViewById(R.id.user_balance);
  }

  /**
   * Shows the paid figures and makes the paid labels visible again, undoing what the two-argument
   * overload hides. Each int is divided by 100 and formatted in the default locale, so 12345
   * becomes "123.45", or "123,45" where the locale uses a decimal comma.
   */
  public void refresh(int corpPaid, int userPaid, int corpBalance, int userBalance){
    setDrawingCacheEnabled(true);
    mCorpChart.refresh(true, corpPaid, corpBalance);
    mUserChart.refresh(false, userPaid, userBalance);

    mCorpPaidLabel.setVisibility(View.VISIBLE);
    mCorpPaid.setText(String.format(Locale.getDefault(),"%.2f", (float)corpPaid/100));
    mCorpPaid.setVisibility(View.VISIBLE);
    mCorpBalance.setText(String.format(Locale.getDefault(), "%.2f", (float)corpBalance/100));

    mUserPaid.setText(String.format(Locale.getDefault(),"%.2f", (float)userPaid/100));
    mUserPaidLabel.setVisibility(View.VISIBLE);
    mUserPaid.setVisibility(View.VISIBLE);
    mUserBalance.setText(String.format(Locale.getDefault(),"%.2f", (float)userBalance/100));
    mUserBalance.setVisibility(View.VISIBLE);
    invalidate();
  }

  /**
   * Balance-only variant. Both pills get a paid amount of 0, so only their balance segment is
   * drawn. The paid text is set INVISIBLE rather than gone, which keeps its layout space so the
   * balances do not move.
   */
  public void refresh(int corpBalance, int userBalance){
    setDrawingCacheEnabled(true);
    mCorpChart.refresh(true, 0, corpBalance);
    mUserChart.refresh(false, 0, userBalance);
    mCorpPaidLabel.setVisibility(View.INVISIBLE);
    mCorpPaid.setVisibility(View.INVISIBLE);
    mCorpBalance.setText(String.format(Locale.getDefault(), "%.2f", (float)corpBalance/100));

    mUserPaidLabel.setVisibility(View.INVISIBLE);
    mUserPaid.setVisibility(View.INVISIBLE);
    mUserBalance.setText(String.format(Locale.getDefault(),"%.2f", (float)userBalance/100));
    invalidate();
  }
}
