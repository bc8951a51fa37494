/*
 * Checks the mine tab. The account-type icon follows the user. The new-version marker appears once
 * the backend reports a higher version and the tab is shown again. The sign-out question is tested
 * with both answers. The version is reset to 1 in finally so the higher one does not carry into
 * other tests.
 */
package com.weldenex.mine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.util.UserCache;
import com.weldenex.util.UserStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the mine tab shows the account, re-checks the latest version on every show, asks before signing out. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

	private static int iconOf(MainActivity main) {
		// Reads the resource id the shadow recorded for the icon's drawable, so it can be compared
		// with R.drawable ids.
		return shadowOf(((ImageView) main.findViewById(R.id.mine_account_type_trig_imv)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mineTabShowsAccountAndNewVersionAndAsksBeforeSigningOut() {
		AppHost host = new AppHost();
		MainActivity main = Mine.openMineTab(host, "staff");
		assertEquals(R.drawable.staff, iconOf(main));
		// Lets the version check finish before asserting that the marker is absent.
		host.runFor(1000);
		assertFalse("server's version is the installed one", Mine.shown(main, R.id.mine_version_newversion_imv));
		try {
			Mine.serverVersion(2, "2.0");
			// showing the tab again asks the server again
			main.findViewById(R.id.main_tab_remote_rb).performClick();
			main.findViewById(R.id.main_tab_mine_rb).performClick();
			host.runUntil(a -> Mine.shown(main, R.id.mine_version_newversion_imv), 10000);
		} finally {
			Mine.serverVersion(1, "1.0");
		}

		main.findViewById(R.id.mine_logout).performClick();
		host.settle();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("你是否要退出当前通行证的登录状态？", shadowOf(ask).getMessage().toString());
		// The positive button confirms. The app must then reach the login screen, with the stored
		// login state false.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(a -> a instanceof LoginActivity, 10000);
		assertFalse(UserStorage.loadAccountInfo(RuntimeEnvironment.getApplication()).loginState);
	}

	@Test
	public void declinedSignOutKeepsTheUser() {
		AppHost host = new AppHost();
		MainActivity main = Mine.openMineTab(host, "staff");
		main.findViewById(R.id.mine_logout).performClick();
		host.settle();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button must keep main in front, close the dialog and keep the user both
		// stored and cached.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.runFor(500);
		assertTrue(host.current() == main);
		assertFalse(ask.isShowing());
		assertTrue(UserStorage.loadAccountInfo(main).loginState);
		assertEquals("staff", UserCache.getUser(main).getPassportName());
	}

	@Test
	public void ownerAccountShowsTheOwnerIcon() {
		MainActivity main = Mine.openMineTab(new AppHost(), "owner");
		assertEquals(R.drawable.owner, iconOf(main));
	}
}
