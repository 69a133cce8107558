/*
 * Runs a recovery pass for purchase receipts stored on the device. It initializes an
 * SgpBillingUtility, fetches the product list, and then asks SgpPfSender for the item codes of
 * stored receipts. When some exist, it shows them in a message dialog and posts
 * BillingSendHandler, which uploads them, closes the dialog and reports the outcome. Every failure
 * path and the upload result end in returnListener, where -1 means failure and any other value is
 * the file count from the upload. When no receipt is stored, the flow ends without calling the
 * listener.
 */
package com.solrodex.sgp.billing;

import android.app.AlertDialog;
import android.os.Handler;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;

public class SgpBillingRecovery {

	static final String TAG = SgpBillingRecovery.class.getSimpleName();

	SgpBaseActivity mAct = null;
	SgpBillingUtility mBilling = null;
	private SgpPfSender mPfSender = null;
	private AlertDialog mPfSenderDialog = null;
	private BillingRecoveryListener mBillingRecoveryListener = null;


	public interface BillingRecoveryListener {
		void onFinished(int resultcode);
	}


	public SgpBillingRecovery(SgpBaseActivity act) {
		mAct = act;
	}


	/**
	 * An mBilling left from an earlier run is reused and skips init. Only a 200 code from init
	 * goes on to the product list.
	 */
	public void start(BillingRecoveryListener listener) {
		mBillingRecoveryListener = listener;		//セット

		// Initialize Helper
		if (mBilling == null) {
			mBilling = new SgpBillingUtility(mAct);
			if (mBilling == null) {
				returnListener(-1);
			} else {
				mBilling.init(new SgpBillingUtility.InitListener() {
					@Override
					public void onFinished(int code, String message) {

						switch (code) {
						case 200:
							getProductList();
							break;
						default:
							returnListener(-1);
							break;
						}

					}
				});
			}
		} else {
			getProductList();
		}

	}


	private void getProductList() {

		if (mBilling == null) {
			returnListener(-1);
		} else {
			mBilling.getProductList(new SgpBillingUtility.GetProductListListener() {
				@Override
				public void onFinished(int code, String message) {

					Logger.info(TAG, "getProductList onFinished status = "
							+ code + " msg = " + message);

					switch (code) {
					case 200:
						// Setup SgpPfSender
						mPfSender = new SgpPfSender(mAct);
						if (mPfSender != null) {
							String msgNotSendData = mPfSender.getReceiptData();
							if (msgNotSendData != null) {
								//レシート未送信データあり。送信メッセージ表示
								String msgInfo = mAct.getString(R.string.SGP_MSG_INFO_NOT_SEND_RECEIPT);

								// Posted before the dialog is built, but the runnable runs only
								// after this callback returns. So mPfSenderDialog is already set
								// when the upload starts and can be dismissed from the upload's
								// callback.
								new Handler().postDelayed(new BillingSendHandler(), 10);

								try {
									mPfSenderDialog = DialogHelper.showMessageDialog(mAct, msgNotSendData, msgInfo);
								} catch (Exception e) {
								}

							}
						} else {
							returnListener(-1);
						}
						break;

					default:
						returnListener(-1);
						break;
					}

				}
			});
		}

	}


	class BillingSendHandler implements Runnable {

		@Override
		public void run() {

			if (mPfSender == null) {
				returnListener(-1);
				return;
			}

			mPfSender.sendReceiptData(new SgpPfSender.OnPfSenderListener() {
				@Override
				public void onFinished(boolean error, int count) {

					Logger.info(TAG, "sendReceiptData onFinished coutn = "
									+ count);

					if (mPfSenderDialog != null) {
						try {
							mPfSenderDialog.dismiss();
						} catch (Exception e) {
						}
					}
					mPfSenderDialog = null;

					// count is the number of files found when sending began, not the number the
					// server accepted.
					if (error) {
						returnListener(-1);
					} else {
						returnListener(count);
					}

				}
			});

		}
	}


	/**
	 * Single exit point. It destroys mBilling and nulls both it and the listener, so the next
	 * start creates a fresh helper and a second exit in the same run notifies nobody.
	 */
	private void returnListener(int result) {
		if (mBilling != null) {
			mBilling.destroy();
		}
		mBilling = null;
		if (mBillingRecoveryListener != null) {
			mBillingRecoveryListener.onFinished(result);
		}
		mBillingRecoveryListener = null;
	}



}
