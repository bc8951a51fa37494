/*
 * Base for the app's fragments: it links each one to its host BaseActivity's key listeners and
 * error handling. Once the activity exists it sizes the layout's status bar view and registers the
 * fragment for key events. On destroy it cancels every request tagged with the fragment and
 * unregisters, so late responses don't reach a dead fragment. It also shows or creates child
 * fragments by class, tagged with their simple class names.
 */
package com.weldenex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.maintenancemaster.R;
import com.weldenex.activity.BaseActivity;
import com.weldenex.net.RequestManager;
import com.weldenex.util.StatusBarUtils;

public class BaseFragment extends Fragment implements BaseActivity.KeyListener {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyStatusBarPadding();
        registerKeyListener();
    }

    /**
     * Makes a view with id status_bar, if the layout has one, exactly as tall as the system status
     * bar; layouts without it are left unchanged.
     */
    private void applyStatusBarPadding() {
        final View view = getView().findViewById(R.id.status_bar);
        if (view != null) {
            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = StatusBarUtils.getStatusBarHeight(getActivity());
            view.setLayoutParams(lp);
        }
    }

    @Override
    public void onDestroy() {
        // Requests are cancelled by tag, so only those built with tag(this) are stopped here.
        RequestManager.getInstance().cancelByTag(this); // cancel request
        unregisterKeyListener();
        super.onDestroy();
    }

    /**
     * Errors are dropped when the host activity is not a BaseActivity or the fragment is detached.
     */
    protected void onRequestError(String errMessage, int errCode) {
        if (getBaseActivity() != null) {
            getBaseActivity().handleError(errMessage, errCode);
        }
    }

    public BaseActivity getBaseActivity() {
        if (getActivity() instanceof BaseActivity) {
            return (BaseActivity) getActivity();
        }
        return null;
    }


    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    private void registerKeyListener() {
        if (getBaseActivity() != null) {
            getBaseActivity().addKeyListener(this);
        }
    }

    private void unregisterKeyListener() {
        if (getBaseActivity() != null) {
            getBaseActivity().removeKeyListener(this);
        }
    }

    /**
     * Hides only a fragment tagged with Fragment's own simple name, so in effect this just shows
     * or adds switchTo.
     */
    protected <T extends Fragment> T getOrAddChildFragment(int contentId, Class<T> switchTo) {
        return switchChildFragment(contentId, switchTo, Fragment.class);
    }

    /**
     * Finds switchTo by its simple class name tag; shows it if present, otherwise creates and adds
     * it under that tag, then hides each listed fragment found by its tag.
     */
    protected <T extends Fragment> T switchChildFragment(int contentId, Class<T> switchTo, Class<? extends Fragment>... switchFrom) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment toFrag = fm.findFragmentByTag(switchTo.getSimpleName());
        try {
            if (toFrag != null) {
                ft.show(toFrag);
                toFrag.setUserVisibleHint(true);
            } else {
                // Needs a public no-argument constructor; if creation fails the transaction is
                // still committed and null is returned.
                toFrag = switchTo.newInstance();
                ft.add(contentId, toFrag, switchTo.getSimpleName());
            }

            for (Class<? extends Fragment> from : switchFrom) {
                Fragment fromFrag = fm.findFragmentByTag(from.getSimpleName());
                if (fromFrag != null) {
                    ft.hide(fromFrag);
                    fromFrag.setUserVisibleHint(false);
                }
            }
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
        }
        // Committing while allowing state loss lets a switch work after the state is saved, at the
        // cost of losing it if the activity is recreated.
        ft.commitAllowingStateLoss();
        return (T) toFrag;
    }
}
