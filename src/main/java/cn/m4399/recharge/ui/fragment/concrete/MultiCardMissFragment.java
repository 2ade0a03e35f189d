package cn.m4399.recharge.ui.fragment.concrete;

/** The page of the card pay types whose cards come in several values (161-163): the same card page. */
public class MultiCardMissFragment extends SingleCardMissFragment {
}
