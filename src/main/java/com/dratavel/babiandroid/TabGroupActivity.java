/*
 * Hosts child activities in one window through LocalActivityManager, with mIdList as a stack of
 * child ids whose last entry is the one on screen. startChildActivity pushes a child, and
 * startActivityFromChild routes children's startActivity calls: login replaces the whole group,
 * the HTML screen is started outside the group, and anything else becomes a child. finishFromChild
 * pops the top child and restarts the one below. The back key hides the keyboard or finishes the
 * top child, which leads back into finishFromChild.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

public class TabGroupActivity extends ActivityGroup {
	/**
	 * Stack of child ids; the last entry is the child currently shown.
	 */
	private ArrayList<String> mIdList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mIdList == null) {
			mIdList = new ArrayList<String>();
		}

	}

	@Override
	public void finishFromChild(Activity child) {
		// The keyboard is hidden before the content is swapped.
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		LocalActivityManager manager = getLocalActivityManager();
		// With zero or one child the group itself finishes. Example: ids [A, B] gives index 1, so
		// B is destroyed and A is restarted with its own intent and shown.
		int index = mIdList.size() - 1;
		if (index < 1) {
			finish();
		} else {
			manager.destroyActivity(mIdList.get(index), true);
			mIdList.remove(index);
			index--;
			String lastId = mIdList.get(index);
			Intent lastIntent = manager.getActivity(lastId).getIntent();
			Window newWindow = manager.startActivity(lastId, lastIntent);
			setContentView(newWindow.getDecorView());
		}
	}

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// No window means nothing is pushed and the view stays as it was.
		if (window != null) {
			mIdList.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		// Login finishes the group and starts standalone; the HTML screen starts normally and the
		// group stays.
		if (intent.getComponent().getShortClassName().equals(".LoginActivity")) {
			finish();
			startActivity(intent);
		} else if (intent.getComponent().getShortClassName()
				.equals(".HtmlActivity")) {
			startActivity(intent);
		} else {
			// The short class name is the id, so reopening a screen reuses it; isMultiple appends
			// the current time in milliseconds so each nested instance gets a distinct id.
			String id = intent.getComponent().getShortClassName();
			if (intent.getBooleanExtra("isMultiple", false)) {
				id += System.currentTimeMillis();
			}

			Window window = getLocalActivityManager().startActivity(id,
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			if (window != null) {
				// An existing equal id is removed first so it moves to the top instead of
				// appearing twice; breaking right after the removal keeps the for-each from
				// reading the changed list.
				for (String s : mIdList) {
					if (id.equals(s)) {
						mIdList.remove(s);
						break;
					}
				}

				mIdList.add(id);

				// 重新加载订单列表时，把订单查询页面从页面列表中删除
				if (intent.getComponent().getShortClassName()
						.equals(".OrderQueryResultActivity")) {
					// Same single removal, which keeps the query page out of the back stack.
					for (String s : mIdList) {
						if (".OrderQueryActivity".equals(s)) {
							mIdList.remove(s);
							break;
						}
					}
				}

				setContentView(window.getDecorView());
			}
		}

	}

	// 屏蔽返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back on key down leaves all handling to onKeyUp.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	// 监听返回键按键
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is acted on only when the key is released.
			onBackPressed();
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	// 返回键响应事件
	@Override
	public void onBackPressed() {
		int length = mIdList.size();
		if (length > 1) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// While the keyboard accepts text, the first press only hides it; a later press
			// finishes the top child, which reaches finishFromChild and pops it.
			if (im.isAcceptingText()) {
				im.hideSoftInputFromWindow(getCurrentFocus()
						.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				Activity current = getLocalActivityManager().getActivity(
						mIdList.get(length - 1));
				current.finish();
			}
		} else {
			// At the root, back goes to the home screen instead of finishing, so the group stays
			// alive.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
	}
}
