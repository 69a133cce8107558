/*
 * Base for the app's screens: sets up a full-screen window, optional custom title bar, background
 * and gesture detection, and routes the back key, options menu and pause/resume to shared flows.
 * setupWindow, reached from onCreate or createActivity, caches the application and its settings
 * and has the application create its AnalyticsManager on first use; the logging, menu and title
 * methods read those fields, so it must run first. onPause and onResume forward to the
 * AnalyticsManager, and the back key and menu lead to exit, data-reset, history or version
 * dialogs. Billing, history and OAuth screens are singled out by type for simpler back and menu
 * handling.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.dialog.DialogHelper;

import java.util.Locale;

/**
 * Base activity
 */
public abstract class SgpBaseActivity extends Activity
	implements
		GestureDetector.OnGestureListener
{
	/**
	 * ログ出力タグ
	 */
	protected String logTag = null;						// ログ出力タグ
	
	/**
	 * 自分自身のクラスインスタンス
	 */
	protected SgpBaseActivity self = null;				// 自分自身
	
	/**
	 * アプリケーションクラスインスタンス
	 */
	protected SgpApplication app = null;				// アプリケーションクラスインスタンス
	
	/**
	 * 設定情報クラスのインスタンス
	 */
	protected SgpSettings settings = null;				// アプリケーションの設定情報

	/**
	 * ジェスチャーディテクタ
	 */
	protected GestureDetector gestureDetector = null;	// ジェスチャーディテクタ

	/**
	 * インスタンスの初期化などを行う
	 * @param savedInstanceState 保存されたインスタンス
	 * @param noTitleBar TRUE=タイトルバーを表示しない
	 */
	protected void createActivity( final Bundle savedInstanceState, final boolean noTitleBar )
	{
		// Calls Activity.onCreate directly, bypassing this class's onCreate, so setupWindow runs
		// once and with the caller's title choice.
		super.onCreate( savedInstanceState );

		// ウィンドウ設定の初期化
		this.setupWindow( noTitleBar );
	}
	
	/**
	 * ウィンドウのプロパティを設定する
	 * @param noTitleBar TRUE=タイトルバーを表示しない
	 */
	private void setupWindow( final boolean noTitleBar )
	{
		// ジェスチャ検出
		if ( this.gestureDetector == null )
		{
			// The activity itself is the gesture listener, so the no-op callbacks at the end of
			// the class receive the detected gestures.
			this.gestureDetector = new GestureDetector( this, this );
		}
		
		/// ログタグをクラス名に設定
		this.logTag = this.getClass().getSimpleName();

		// These fields must be set before anything reads settings or app; logging and the menu
		// depend on them.
		this.self = this;
		this.app = SgpApplication.getInstance( this.self );
		this.settings = this.app.getSettings();

		// The first screen to reach here asks the application to create the shared
		// AnalyticsManager, passing itself.
		AnalyticsManager analyticsManager = this.app.getAnalyticsManager();
		if ( analyticsManager == null )
		{
			this.app.createAnalyticsManager( this );
		}
		
		/// ステータスバーを表示しない
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// Fullscreen is added and its opposing flag cleared so the status bar stays hidden.
		this.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
		
		/// タイトルバーを表示しない
		if ( noTitleBar ) this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		else this.requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		
		/// ウィンドウの背景を設定
		View view = this.getWindow().getDecorView();
		// A configured colour must be a string Color.parseColor accepts, such as #RRGGBB, since an
		// unparsable one throws; a null or empty value gives black.
		String bgColor = this.settings.getBackgroundColor();
		if ( bgColor != null && bgColor.length() > 0 ) view.setBackgroundColor( Color.parseColor( bgColor ) );
		else view.setBackgroundColor( Color.BLACK );
		
		/// 個別ウィンドウの背景設定
		String className = this.getClass().getName();
		// The web-view and movie screens keep the plain colour; other screens get the background
		// image when its name resolves to a drawable.
		if ( className != SgpWebviewActivity.class.getName()
			&& className != SgpMovieActivity.class.getName() )
		{
			/// 背景画像を設定
			String bgImageName = this.settings.getBackgroundImageName();
			if ( bgImageName != null && bgImageName.length() > 0 )
			{
				Drawable bgImage = this.settings.getDrawable( bgImageName );
				if ( bgImage != null ) view.setBackgroundDrawable( bgImage );
			}
		}
	}
	
	/**
	 * タイトルバーの設定を行う
	 */
	protected void setupTitleBar()
	{
		
		// Requires the custom-title feature requested in setupWindow, that is noTitleBar false;
		// title views are then looked up by id.
		this.getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE
			, R.layout.sgp_titlebar_layout );
		((ImageView)this.findViewById( R.id.sgpTitlebarIcon )).setImageResource
			( this.settings.getIconResId() );
		TextView titleBar = (TextView)this.findViewById( R.id.sgpTitlebarTitle );
		titleBar.setText( this.settings.getAppName() );
		
		String color = this.settings.getTitleTextColor();
		// The title colour changes only when one is configured; null keeps the layout default.
		if ( color != null ) titleBar.setTextColor( Color.parseColor( color ) );
	}
	
	/**
	 * ログを出力する
	 * @param message ログに出力するメッセージ
	 */
	public void logInfo( final String message )
	{
		// Logging is skipped silently before setupWindow has loaded settings.
		if (settings != null) {
			settings.logInfo(logTag, message);
		}
	}

	/**
	 * onPause and exitApp both call releaseKeepScreenOn, so the screen-on flag is dropped whenever
	 * the screen pauses or the app exits.
	 */
	public void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void releaseKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * エラーログを出力する
	 * @param message ログに出力するメッセージ
	 */
	public void logError( final String message )
	{
		if (settings != null) {
			settings.logError(logTag, message);
		}
	}
	
	/**
	 * ダイアログを表示する
	 * @param message 表示するメッセージ
	 */
	protected void showMessage( final String message )
	{
		DialogHelper.showMessage( this, message, null );
	}
	
	/**
	 * エラーメッセージを表示する
	 * @param activity 表示する画面
	 * @param message 表示するメッセージ
	 */
	protected void showErrorDialog( final Activity activity, final String message )
	{
		DialogHelper.showMessage( activity, message );
	}
	
	/**
	 * アプリケーションクラスのインスタンスを取得する
	 * @return SgpApplicationのインスタンス
	 */
	public SgpApplication getApp()
	{
		return this.app;
	}

	/**
	 * インテントにセットする終了コードを指定して終了する
	 * @param result 終了コード
	 * @param data インテントオブジェクト
	 */
	protected void finishWithResult( final int result, final Intent data )
	{
		this.setResult( result, data );
		this.finish();
	}

	/**
	 * バックキー処理
	 * @param event KeyEvent
	 * @return boolean TRUE=イベント処理が完了した
	 */
	@Override public boolean dispatchKeyEvent( final KeyEvent event )
	{
		// Back is consumed on both down and up so the platform default never runs, and handleBack
		// fires once per press, on release; other keys take the normal path.
		boolean ret = true;
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
		{
			if ( event.getAction() == KeyEvent.ACTION_UP ) this.handleBack();
		}
		else ret = super.dispatchKeyEvent( event );
		return ret;
	}

	/**
	 * 設定情報を取得する
	 * @return SgpSettings
	 */
	public SgpSettings getSettings()
	{
		return this.settings;
	}

	/**
	 * 終了確認を行う
	 */
	protected void confirmExit()
	{
		DialogHelper.showConfirm( this
			, new DialogHelper.ButtonListener()
			{
				@Override public void onClick( int buttonId )
				{
					// Only the positive button exits; any other choice does nothing here.
					if ( buttonId == DialogInterface.BUTTON_POSITIVE ) self.exitApp();
				}
			}
			, this.self.getString( R.string.SGP_MSG_CONFIRM_EXIT ) );
	}
	
	/**
	 * アプリを終了する
	 */
	protected void exitApp()
	{
		this.releaseKeepScreenOn();
		// The task goes to the background before the process is killed, so the process ends
		// without the usual activity teardown.
		this.moveTaskToBack( true ); /// バックグラウンドに展開
		Process.killProcess( Process.myPid() );
	}
	
	/**
	 * 初期化確認を行う
	 */
	protected void confirmInit()
	{
		DialogHelper.showConfirm( this
			, new DialogHelper.ButtonListener()
			{
				@Override public void onClick( int buttonId )
				{
					if ( buttonId == DialogInterface.BUTTON_POSITIVE )
					{
						try
						{
							// Both stores selected by the true and false flags are deleted before
							// exiting; if one call throws, the rest is skipped, the trace is
							// printed and the app stays open.
							SgpUtility.deleteData( self, null, true );
							SgpUtility.deleteData( self, null, false );
							
							self.exitApp();
						}
						catch( Exception e ) { e.printStackTrace(); }
					}
				}
			}
			, this.self.getString( R.string.SGP_MSG_CONFIRM_INIT ) );
	}
	
	/**
	 * バックキー処理
	 */
	protected void handleBack()
	{	
		// Three cases in order: a positive resultCode extra closes with RESULT_OK, billing,
		// history and OAuth screens also close with RESULT_OK, and every other screen asks before
		// exiting; a missing extra reads as 0 and falls through.
		int resultCode = this.getIntent().getIntExtra( "resultCode", 0 );
		if ( resultCode > 0 )
		{
			/// resultCode 付きで呼ばれた場合は結果を返して終了
			this.finishWithResult( RESULT_OK, null );
			this.finish();
		}
		else if ( (this instanceof SgpBillingActivity)
			|| (this instanceof SgpHistoryActivity)
			|| (this instanceof SgpOauthActivity) )
		{
			/// SGP機能の画面は終了して戻る
			this.setResult( Activity.RESULT_OK, null );
			this.finish();
		}
		else this.confirmExit();
	}

	@Override protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The default path has no title bar; screens wanting the custom title use createActivity
		// instead.
		this.setupWindow( true );
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override public void onPause()
	{
		// Screen-on is dropped on every pause, and forwarding is skipped when the application has
		// no AnalyticsManager.
		this.releaseKeepScreenOn();
		super.onPause();

		/// Pause analytics
		AnalyticsManager analyticsManager = app.getAnalyticsManager();
		if ( analyticsManager != null )
		{
			analyticsManager.onAppPause( this.self );
		}
	}

	@Override public void onResume()
	{
		super.onResume();

		/// Resume analytics
		AnalyticsManager analyticsManager = app.getAnalyticsManager();
		if ( analyticsManager != null )
		{
			analyticsManager.onAppResume( this.self );
		}
	}

	/**
	 * メニュー作成
	 * @param menu Menu
	 * @return boolean TRUE=処理が完了した
	 */
	@Override public boolean onCreateOptionsMenu( Menu menu )
	{
		boolean ret = true;
		// Billing, history and OAuth screens get no options menu: nothing is inflated and true is
		// returned.
		if ( (this instanceof SgpBillingActivity)
			|| (this instanceof SgpHistoryActivity)
			|| (this instanceof SgpOauthActivity) ) {}
		else
		{	
			this.getMenuInflater().inflate( R.menu.sgp_menu_layout, menu );
			// The reset item uses id 1 rather than a layout id, so onOptionsItemSelected reaches
			// it through its final else branch.
			if ( this.settings.isExtraMenuEnabled() )
			{
				/// 初期化機能追加
				MenuItem initItem = menu.add( 0, 1, 0
					, this.getString( R.string.SGP_CAPTION_INIT ) );
				initItem.setIcon( android.R.drawable.ic_menu_delete );
			}
			
			boolean visible = false;
			if ( this instanceof SgpWebviewActivity )
			{
				// History shows only on the web-view screen in mode 2, with a non-empty auth code
				// and access token, and with the extra menu enabled; for example mode 2 with an
				// empty access token hides it.
				if ( this.settings.getWebViewMode().compareTo( "2" ) == 0 ) visible = true;
			}
			if ( visible )
			{
				String token = this.app.getAuthCode();
				if ( token.equals( "" ) || this.app.getAccessToken().equals( "" ) ) visible = false;
			}
			if ( !this.settings.isExtraMenuEnabled() ) visible = false;
			
			MenuItem historyItem = menu.findItem( R.id.sgpMenuItemHistory );
			if ( historyItem != null ) historyItem.setVisible( visible );
			ret = super.onCreateOptionsMenu( menu );
		}
		return ret;
	}

	@Override public boolean onOptionsItemSelected( MenuItem item )
	{
		// Any item other than About, Exit or History is treated as the reset request; true is
		// returned for every selection.
		if ( item.getItemId() == R.id.sgpMenuItemAbout )
		{
			this.showVersionDialog();
		}
		else if ( item.getItemId() == R.id.sgpMenuItemExit )
		{
			confirmExit();
		}
		else if ( item.getItemId() == R.id.sgpMenuItemHistory )
		{
			/// 履歴を表示
			SgpUtility.startHistory( self );
		}
		else
		{
			/// 初期化
			this.confirmInit();
		}
		return true;
	}
	
	/**
	 * バージョンダイアログを表示する
	 */
	@SuppressLint("InflateParams")
	private void showVersionDialog()
	{
		try
		{
			String title = this.settings.getAppName();
			LayoutInflater inflater = LayoutInflater.from( this );
			View view = inflater.inflate( R.layout.sgp_version_dialog_layout, null );
			
			// For example version name 1.2 with build 34 shows Version 1.2  (build 34); a build of
			// 0 or less omits the build part, and Locale.US keeps the digits ASCII.
			int buildNo = this.settings.getBuildNumber();
			String version = String.format( "Version %s", this.settings.getVersionName() );
			if ( buildNo > 0 ) version += String.format( Locale.US, "  (build %d)", buildNo );
			((TextView)view.findViewById( R.id.sgpVersionBuild )).setText( version );
			
			// Final so the copy-button listener can capture it; without an invitation code the
			// invite label and its row are hidden.
			final String invite = this.app.getInvitationCode();
			if ( invite != null && invite.length() > 0 ) ((TextView)view.findViewById( R.id.sgpVersionInvite )).setText( invite );
			else
			{
				view.findViewById( R.id.sgpVersionLabelInvite ).setVisibility( View.GONE );
				view.findViewById( R.id.sgpVersionInvitBase ).setVisibility( View.GONE );
			}
			
			String linked = this.app.getLinkedAccount();
			TextView textView = (TextView)view.findViewById( R.id.sgpVersionLinked );
			if ( linked != null && linked.length() > 0 ) textView.setText( linked );
			else
			{
				view.findViewById( R.id.sgpVersionLabelLinked ).setVisibility( View.GONE );
				textView.setVisibility( View.GONE );
			}

			Button copyButton = (Button)view.findViewById( R.id.sgpVersionCopyButton );
			copyButton.setOnClickListener( new View.OnClickListener()
				{
					@Override public void onClick( View target )
					{
						@SuppressWarnings("deprecation")
						ClipboardManager clipboard = (ClipboardManager)self.getSystemService( Context.CLIPBOARD_SERVICE );
						clipboard.setText( invite );
						String message = self.getString( R.string.SGP_MSG_INFO_COPIED_CLIPBOARD );
						DialogHelper.showToast( self, message );
					}
				}
			);
			
			String label = this.getString( android.R.string.ok );
			DialogHelper.showDialog( this, null, null, title, new String[]{ label }, view );
		}
		catch( Exception e )
		{
			// Any failure while building or showing the dialog is only logged.
			this.logError( e.getMessage() );
		}
	}
	
	@Override public boolean onTouchEvent( final MotionEvent event )
	{
		boolean ret;
		// A touch counts as handled only when the detector consumes it; otherwise default activity
		// handling applies.
		if ( this.gestureDetector != null && this.gestureDetector.onTouchEvent( event ) ) ret = true;
		else ret = super.onTouchEvent( event );
		return ret;
	}

	/**
	 * Gesture callbacks report every event as unhandled; subclasses override them to react to
	 * gestures.
	 */
	@Override public boolean onDown( final MotionEvent event ) { return false; }
	@Override public boolean onFling( final MotionEvent event1
		, final MotionEvent event2, final float velX, final float velY ) { return false; }
	@Override public void onLongPress( final MotionEvent event ) {}
	@Override public boolean onScroll( final MotionEvent event1
		, final MotionEvent event2, final float distX, final float distY ) { return false; }
	@Override public void onShowPress( final MotionEvent event ) {}
	@Override public boolean onSingleTapUp( final MotionEvent event ) { return false; }
	
	/**
	 * Empty hook that subclasses override to receive messages from another activity.
	 */
	@SuppressWarnings("unused")
	public void onActivityMessage( final Activity activity, final String message ) {}
}
