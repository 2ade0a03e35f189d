/*
 * Shows a network error page in a target fragment's container and brings that fragment back when
 * the network recovers. The arguments set the error type, nav title, right button text and
 * container id. Tapping the error view, or returning from system settings on a type 1 page with
 * the network back, calls reloadTarget, which puts the target into the container again. The left
 * nav button steps back, and the right one closes the activity.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.NetworkErrorView;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.List;

/**
 * 网络错误提示
 */
public class NetworkFragment extends Fragment {

    private NetworkErrorView errorView;
    private CommonNavView navView = null;
    private String navTitle = "";
    private String navRight = "";
    private int errorType;
    private int containerId;

    /**
     * Set by the caller before the fragment is added and cleared in onDestroy; while it is null,
     * reloads do nothing.
     */
    private Fragment targetFragment;
    /**
     * Lets onResume skip the resume that follows view creation and react only to later ones, such
     * as coming back from settings.
     */
    private boolean firstResume = true;
    private Toast toast;

    /**
     * Finishes the activity when this is the only fragment or the list holds a null entry;
     * otherwise it pops the back stack.
     */
    private void back() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments.size() == 1) {
            getActivity().finish();
        } else {
            if (fragments.contains(null)) {
                getActivity().finish();
            } else {
                fm.popBackStack();
            }
        }
    }

    private void showErrorState() {
        // Type 3 shows the proxy error and type 2 the timeout. Any other value, including the
        // default 1, or 0 when no arguments came, shows no network with a toast.
        if (errorType == 3) {
            errorView.showProxyError();

        } else if (errorType == 2) {
            errorView.showRequestTimeout();
        } else {
            errorView.showNoNetwork();
            toast.show();
        }
    }

    private void openNetworkSettings(Fragment fragment) {
        // Above API 10 the general settings screen opens; older versions open the wireless
        // settings.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            fragment.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } else {
            fragment.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Replacing the container with the target makes it build its view again, which for
     * IndexFragment means a fresh index request.
     */
    private void reloadTarget() {
        if (targetFragment == null) return;

        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, targetFragment);
        transaction.commitAllowingStateLoss();
    }

    private void retryConnect() {
        // Proxy errors never reload on retry. Other types reload as soon as the network is
        // available, so a timeout page can be retried too.
        if (errorType == 3) {
            errorView.showProxyError();
        } else if (NetworkUtils.isNetworkAvailable(getActivity())) {
            reloadTarget();
        } else {
            errorView.showNoNetwork();
            toast.show();
        }
    }

    public void setTargetFragment(Fragment target) {
        targetFragment = target;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (SdkStateChecker.exitIfNoConfig(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View rootView = inflater.inflate(ResUtils.getLayoutId("m4399_ope_network_error"), container, false);

        Bundle args = getArguments();
        if (args != null) {
            errorType = args.getInt("error_type", 1);
            // A missing title becomes empty, missing right text becomes the close string, and a
            // missing container id falls back to framelayout.
            navTitle = args.getString("nav_title") == null ? "" : args.getString("nav_title");
            navRight = args.getString("nav_right") == null ? ResUtils.getString("m4399_ope_close") : args.getString("nav_right");
            containerId = args.getInt("container_id", ResUtils.getId("framelayout"));
        }
        this.navView = (CommonNavView) rootView.findViewById(ResUtils.getId("webview_navigation_bar"));
        navView.setLeftText(navTitle);
        navView.setRightButton(navRight);
        navView.setNavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                if (getActivity() == null) return;
                back();
            }

            @Override
            public void onRightClick() {
                if (getActivity() == null) return;
                getActivity().finish();
            }
        });

        errorView = (NetworkErrorView) rootView.findViewById(ResUtils.getId("webview_network_error"));
        errorView.setCheckBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNetworkSettings(NetworkFragment.this);
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryConnect();
            }
        });

        // Built once per view, so showErrorState and retryConnect share one toast that onPause can
        // cancel.
        toast = Toast.makeText(getActivity(),
                ResUtils.getString("m4399_ope_please_check_network"),
                Toast.LENGTH_SHORT);
        showErrorState();
        // Reset on each new view, so the resume that follows never triggers a reload.
        firstResume = true;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the target reference when this fragment is destroyed.
        targetFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the no-network toast when leaving, for example when opening settings.
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从设置页返回后，网络已恢复则重新加载
        if (!firstResume && NetworkUtils.isNetworkAvailable(getActivity())
                && errorType == 1) {
            reloadTarget();
        }
        firstResume = false;
    }
}
