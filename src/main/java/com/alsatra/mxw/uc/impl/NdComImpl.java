/*
 * Connects the game to UCGameSDK by implementing NdCom.OnCallNdComListener, so that NdCom's static
 * activity, handlers and flags drive every SDK call. Initialization, login and payment are posted
 * as Runnables to NdCom's handlers. Their SDK callbacks report back by setting NdCom.idMessage and
 * passing it to Global.gView.nativeMessage together with NdCom.object. State crosses calls through
 * shared statics: NdCom.islogin, loginFlag, initFlag and loginCancelCount, plus Global.mustPause.
 * The payFlag field links a payment's success callback to the exit callback that may follow it.
 */
package com.alsatra.mxw.uc.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.evmemex.flash.Global;
import com.evmemex.third.NdCom;
import com.evmemex.third.utils.MLog;
import com.evmemex.third.utils.Utils;
import com.alsatra.mxw.uc.R;

public class NdComImpl implements NdCom.OnCallNdComListener {

	/**
	 * Cleared right after pay() returns and set on a success callback that carries order info;
	 * while it is set, a -500 exit callback sends no PAY_CANCEL.
	 */
	private boolean payFlag = false;

	@Override
	public void initSDK() {
		// The three ids are read as ints from the activity's meta-data keys APPID, GAME_ID and
		// SERVER_ID; the work runs on NdCom._handler.
		NdCom._handler.post(new Runnable(){

			@Override
			public void run() {
				try {
					GameParamInfo gpi = new GameParamInfo();
					gpi.setCpId(Utils.getMetaDataInt(NdCom.mActivity, "APPID"));
					gpi.setGameId(Utils.getMetaDataInt(NdCom.mActivity, "GAME_ID"));
					gpi.setServerId(Utils.getMetaDataInt(NdCom.mActivity, "SERVER_ID"));

					// Only a landscape screenOrientation selects landscape; any other value selects
					// portrait.
					UCGameSDK.defaultSDK().setOrientation(Global.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? UCOrientation.LANDSCAPE : UCOrientation.PORTRAIT);

					// Clearing islogin on logout lets a later sdkLogin proceed, because sdkLogin
					// does nothing while islogin is true.
					UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>(){

						@Override
						public void callback(int code, String msg) {
							NdCom.islogin = false;
						}
						
					});
					
					// Whether the SDK runs in debug mode comes from the DEBUGFLAG meta-data
					// boolean.
					UCGameSDK.defaultSDK().initSDK(NdCom.mActivity, UCLogLevel.DEBUG, Utils.getMetaDataBoolean(NdCom.mActivity, "DEBUGFLAG"), gpi, new UCCallbackListener<String>(){

						@Override
						public void callback(int code, String msg) {
							// Code -100 clears initFlag and opens the fatal exit dialog, code 0
							// sets initFlag and sends empty message 1 to goHandler, and any other
							// code changes nothing.
							switch(code) {
							case -100:
								NdCom.initFlag = false;
								gameExit();
								break;
							case 0:
								NdCom.initFlag = true;
								MLog.d("UCGameSDK init complete");
								NdCom.goHandler.sendEmptyMessage(1);
								break;
							default:
								break;
							}
						}
						
					});
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	@Override
	public String getVersion() {
		return "UC:ANDROID";
	}

	@Override
	public void sdkLogin(int requestId, boolean isGuest) {
		// When the user is not logged in, any pending NdCom task and timer are cancelled and
		// nulled before login is posted to goHandler.
		if (!NdCom.islogin) {
			if (NdCom.task != null) {
				NdCom.task.cancel();
				NdCom.task = null;
			}
			if (NdCom.timer != null) {
				NdCom.timer.cancel();
				NdCom.timer = null;
			}

			NdCom.goHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>(){

							@Override
							public void callback(int code, String msg) {
								// Each handled code picks the NdCom message that is forwarded
								// after the switch; unlisted codes are treated like -10, as
								// LOGIN_ERROR.
								switch(code){
		            			case 0:
									NdCom.idMessage = NdCom.LOGIN_SUCCESS;
									NdCom.loginFlag=true;
									NdCom.mActivity.getString(R.string.toast_login_success);
									MLog.d("LOGIN_SUCCESS");//登录成功
									break;
								case -10:
									//异常
									NdCom.idMessage = NdCom.LOGIN_ERROR;
									NdCom.mActivity.getString(R.string.toast_login_fail);
									MLog.d("LOGIN_NO_INIT");//异常
									break;
								case -600:
									//登录退出（包含未登录，游戏退出登录及取消登录）
									if(!NdCom.loginFlag){
										NdCom.loginCancelCount++;
										NdCom.idMessage = NdCom.LOGIN_CANCEL;
										NdCom.mActivity.getString(R.string.toast_login_cancel);
										MLog.d("login_cancel");//取消
									}else{
										return;
									}
									break;
								default:
									//异常
									NdCom.idMessage = NdCom.LOGIN_ERROR;
									NdCom.mActivity.getString(R.string.toast_login_fail);
									break;
								}
								// Every branch reaches this line except the early return for -600,
								// and it forwards the chosen message with null data.
								Global.gView.nativeMessage(NdCom.object, NdCom.idMessage, null);
							}
							
						};

					    //监听
		            	NdCom.loginFlag=false;
		            	// loginFlag was reset just before this call, so a -600 that arrives before
		            	// a code 0 counts as a cancel.
		            	UCGameSDK.defaultSDK().login(NdCom.mActivity, loginCallbackListener);
						MLog.d("SDK().login");
					} catch (UCCallbackListenerNullException e) {
						e.printStackTrace();
					}
				}

			});
			
		}
	}

	@Override
	public int getLoginStatus() {
		// The status is 0 when the SDK holds no session id and 2 when it holds one.
		return UCGameSDK.defaultSDK().getSid() == null ? 0 : 2;
	}

	@Override
	public void guestRegist(int requestId) {
	}

	@Override
	public String getSessionId() {
		// A missing session id becomes an empty string, so callers never get null.
		return UCGameSDK.defaultSDK().getSid() == null ? "" : UCGameSDK.defaultSDK().getSid();
	}

	@Override
	public String getLoginUin() {
		return "";
	}

	@Override
	public String getLoginNickName() {
		return "";
	}

	@Override
	public void Logout() {
		try {
			UCGameSDK.defaultSDK().logout();
		} catch (UCCallbackListenerNullException e) {
		}
	}

	@Override
	public void Pay(final int requestId, final String order, final String name, final String des,
			final double price, final double oPrice, final int count, final boolean isAsyn) {
		NdCom._handler.post(new Runnable(){

			@Override
			public void run() {
				PaymentInfo paymentInfo = new PaymentInfo();
				// The amount is the unit price times the count, narrowed to float; for example
				// price 6.0 with count 3 gives 18.0.
				paymentInfo.setAmount((float)(price * count));
				paymentInfo.setCustomInfo(des);
				paymentInfo.setServerId(Utils.getMetaDataInt(NdCom.mActivity, "SERVER_ID"));
				try {
					UCGameSDK.defaultSDK().pay(NdCom.mActivity, paymentInfo, new UCCallbackListener<OrderInfo>(){

						@Override
						public void callback(int code, OrderInfo orderInfo) {
							// Every payment callback sets mustPause, whatever its code.
							Global.mustPause = true;
							switch(code) {
							case -10:
								MLog.d("PAY_UNLOGINI");
								NdCom.idMessage = NdCom.PAY_UNLOGINI;
								break;
							case -500:	// 支付退出
								if (!payFlag){
									NdCom.idMessage = NdCom.PAY_CANCEL;
									MLog.d("PAY_CANCEL");
									Global.gView.nativeMessage(NdCom.object, NdCom.idMessage, order);
								}
								break;
							case 0: // 支付成功
								// On success the data is the game order and the SDK order id
								// joined by a colon; for example order "A1" with id "99" gives
								// "A1:99".
								if (orderInfo != null) {
									payFlag = true;
									MLog.d("PAY_SUCCESS: " + order + ":" + orderInfo.getOrderId());
									NdCom.idMessage = NdCom.PAY_SUCCESS;
									Global.gView.nativeMessage(NdCom.object, NdCom.idMessage, order + ":" + orderInfo.getOrderId());
								} else {
									MLog.d("PAY_ERROR orderInfo == null");
									NdCom.idMessage = NdCom.PAY_ERROR;
									Global.gView.nativeMessage(NdCom.object, NdCom.idMessage, order);
								}
								break;
							default:
								MLog.d("default:PAY_ERROR");
								NdCom.idMessage = NdCom.PAY_ERROR;
								Global.gView.nativeMessage(NdCom.object, NdCom.idMessage, order);
								break;
							}
						}
						
					});
					// These steps run only if pay() returned without throwing; the game then
					// receives PAY_ORDERS_PROCESS with its order.
					payFlag = false;
					MLog.d("PAY_ORDERS_PROCESS");
					Global.gView.nativeMessage(NdCom.object, NdCom.PAY_ORDERS_PROCESS, order);
				} catch (Exception e) {
					// Any exception while setting up the payment is reported like the callback's
					// error path: PAY_ERROR with the order.
					Global.gView.nativeMessage(NdCom.object, NdCom.PAY_ERROR, order);
					Global.mustPause = true;
				}
			}
			
		});
	}

	@Override
	public void PayForCoin(int requestId, String order, String des, int count) {
	}

	@Override
	public void enterApp(int requestId) {
	}

	@Override
	public void enterPlatform(int requestId) {
		// mustPause is cleared before the user center opens.
		Global.mustPause = false;
		try {
			UCGameSDK.defaultSDK().enterUserCenter(NdCom.mActivity.getApplicationContext(), new UCCallbackListener<String>(){

				@Override
				public void callback(int code, String msg) {
				}
			});
		} catch (UCCallbackListenerNullException e) {
		}
	}

	@Override
	public void enterBBS() {
	}

	@Override
	public void userFeedback(int requestId) {
	}

	@Override
	public void share(String text, String image, String path) {
	}

	@Override
	public void showBalance() {
	}

	@Override
	public void showFloatBar() {
		try {
			UCGameSDK.defaultSDK().createFloatButton(NdCom.mActivity, new UCCallbackListener<String>() {

				@Override
				public void callback(int statuscode, String data) {
					// Only status -700 clears mustPause; all other statuses are ignored.
					if (statuscode == -700) {
						Global.mustPause = false;
					}
				}
				
			});
			// Showing the button follows its creation, so a failed creation throws before this
			// line and the show call is skipped.
			UCGameSDK.defaultSDK().showFloatButton(NdCom.mActivity, 0.0D, 100.0D, true);
		} catch (UCCallbackListenerNullException e) {
			MLog.d("SDK界面消息侦听器为空");
		} catch (UCFloatButtonCreateException e) {
			MLog.d("创建悬浮按钮异常");
		}
	}

	@Override
	public void hideFloatBar() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void exit() {
		// Because the dialog is not cancelable, it closes only through its two buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(NdCom.mActivity);  
		builder.setMessage("您确定退出" + NdCom.mActivity.getString(R.string.app_name) + "吗？");  
		builder.setTitle("退出");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
			  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	        	dialog.dismiss();
				// After the dialog is dismissed, the activity finishes 200 ms later, and only if
				// it is not already finishing.
				NdCom.goHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						if (!NdCom.mActivity.isFinishing()) {
							NdCom.mActivity.finish();
						}
					}
					
				} , 200);
	        }  
	    });  
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
			  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	        	dialog.dismiss();
	        }  
	    }); 
		builder.create().show();
	}

	@Override
	public void createRole(String serverid) {
	}

	@Override
	public void enterGame(String serverid) {
	}

	@Override
	public void setServerName(String serverid) {
	}

	@Override
	public void antiAddictionQuery(int requestId, String params) {
	}

	@Override
	public void realNameRegist(int requestId, String params) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onDestroy() {
		// On destroy the float button is removed before the SDK is shut down.
		UCGameSDK.defaultSDK().destoryFloatButton(NdCom.mActivity);
		UCGameSDK.defaultSDK().exitSDK();
		MLog.d("NdCom onDestroy");
	}
	
    /**
     * Only the init callback's -100 branch calls this; the dialog cannot be cancelled, and
     * confirming it kills the app's own process.
     */
    private void gameExit() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(NdCom.mActivity);  
        builder.setMessage("游戏初始化失败,请检查网络或重新安装游戏!");  
        builder.setTitle("退出");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
              
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
            	dialog.dismiss();
            	android.os.Process.killProcess(android.os.Process.myPid());
            }  
        });  
        builder.create().show();  
    } 
}
