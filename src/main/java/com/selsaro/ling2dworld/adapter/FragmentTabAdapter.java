/*
 * Shows one fragment per tab in a single container and switches tabs by hiding and showing, never
 * removing, so each tab keeps its state once added. A click maps the checked button to a tab index
 * across both radio groups, and showTab runs the switch at once. An optional listener then hears
 * the result.
 */
package com.selsaro.ling2dworld.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Switches the tab fragments in one container. The tabs span two radio groups: the first group's
 * buttons come first, then the second group's (recommend 0, game 1, experience 2, download 3,
 * manager 4). MainView calls onCheckedChanged itself on each tab click.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<Fragment> fragments;
	private RadioGroup rgs;
	private RadioGroup rgs2;
	private FragmentActivity fragmentActivity;
	private int fragmentContentId;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	/**
	 * The first fragment is shown in the container at once.
	 */
	public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments,
			int fragmentContentId, RadioGroup rgs, RadioGroup rgs2) {
		this.fragments = fragments;
		this.rgs = rgs;
		this.rgs2 = rgs2;
		this.fragmentActivity = fragmentActivity;
		this.fragmentContentId = fragmentContentId;
		fragmentActivity.getSupportFragmentManager().beginTransaction()
				.add(fragmentContentId, fragments.get(0)).commit();
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The index is the button's position among its group's children, so only the order of
		// buttons in the layout matters.
		int index = -1;
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			if (radioGroup.getChildAt(i).getId() == checkedId) {
				index = i;
				break;
			}
		}
		if (radioGroup == rgs2) {
			// Second-group tabs follow the first group's: with three buttons in rgs, the second
			// button of rgs2 gives 1 + 3 = 4.
			index += rgs.getChildCount();
		}
		showTab(index);
		if (onRgsExtraCheckedChangedListener != null) {
			onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, index);
		}
	}

	/**
	 * Adds the fragment the first time, hides every other added one and shows it.
	 */
	private void showTab(int index) {
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		Fragment fragment = fragments.get(index);
		if (!fragment.isAdded()) {
			ft.add(fragmentContentId, fragment);
		}
		for (int i = 0; i < fragments.size(); i++) {
			Fragment other = fragments.get(i);
			if (i != index && other.isAdded()) {
				ft.hide(other);
			}
		}
		ft.show(fragment);
		// Allows committing after the activity saved its state, where a plain commit would throw;
		// such a switch may be lost when the state is restored.
		ft.commitAllowingStateLoss();
		// run it now, so a quick second click already sees the fragment added
		fragmentActivity.getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Only one listener is kept: setting another replaces it, and null turns it off.
	 */
	public void setOnRgsExtraCheckedChangedListener(
			OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	/**
	 * Told after each switch which tab is now shown.
	 */
	public static class OnRgsExtraCheckedChangedListener {
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
		}
	}
}
