/*
 * Shows a five-page pager of tutorial explanations, where each page is an ExplanationFragment
 * built from its own layout resource. The constructor reads every tab title from string resources
 * and creates all five fragments up front. getItem, getPageTitle and getCount then index that
 * state by the TAB_POSITION constants, so those constants, the titles array and NUM_OF_TABS must
 * stay in step.
 */
package clock.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import clock.R;
import clock.fragments.ExplanationFragment;

public class ExplanationsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Each position is both an index into titles and a getItem case, so the positions must run 0
     * to NUM_OF_TABS - 1 with no gaps.
     */
    public static final int TAB_POSITION_SAMSUNG = 0;
    public static final int TAB_POSITION_HTC = 1;
    public static final int TAB_POSITION_SONY = 2;
    public static final int TAB_POSITION_HUAWEI = 3;
    public static final int TAB_POSITION_ANDROID_2_3 = 4;

    /**
     * Sets the size of titles and is the value getCount reports, so the pager only asks for
     * positions 0 to 4.
     */
    private static final int NUM_OF_TABS = 5;
    private String[] titles = new String[NUM_OF_TABS];

    private static final int LAYOUT_ID_SAMSUNG = R.layout.fragment_tutorial_samsung;
    private static final int LAYOUT_ID_HTC = R.layout.fragment_tutorial_htc;
    private static final int LAYOUT_ID_SONY = R.layout.fragment_tutorial_sony;
    private static final int LAYOUT_ID_HUAWEI = R.layout.fragment_tutorial_huawei;
    private static final int LAYOUT_ID_ANDROID_2_3 = R.layout.fragment_tutorial_android_2_3;

    private ExplanationFragment samsungExplanationFragment;
    private ExplanationFragment htcExplanationFragment;
    private ExplanationFragment sonyExplanationFragment;
    private ExplanationFragment huaweiExplanationFragment;
    private ExplanationFragment android23ExplanationFragment;



    public ExplanationsPagerAdapter(FragmentManager fm, Context context) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
        // state; the other pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        titles[TAB_POSITION_SAMSUNG] = context.getString(R.string.title_expanation_1);
        titles[TAB_POSITION_HTC] = context.getString(R.string.title_expanation_2);
        titles[TAB_POSITION_SONY] = context.getString(R.string.title_expanation_3);
        titles[TAB_POSITION_HUAWEI] = context.getString(R.string.title_expanation_4);
        titles[TAB_POSITION_ANDROID_2_3] = context.getString(R.string.title_expanation_5);

        // Each fragment is created once here, and getItem returns the same instance on every call.
        samsungExplanationFragment = ExplanationFragment.newInstance(LAYOUT_ID_SAMSUNG);
        htcExplanationFragment = ExplanationFragment.newInstance(LAYOUT_ID_HTC);
        sonyExplanationFragment = ExplanationFragment.newInstance(LAYOUT_ID_SONY);
        huaweiExplanationFragment = ExplanationFragment.newInstance(LAYOUT_ID_HUAWEI);
        android23ExplanationFragment = ExplanationFragment.newInstance(LAYOUT_ID_ANDROID_2_3);
    }



    @Override
    public Fragment getItem(int position) {
        switch (position){
            case TAB_POSITION_SAMSUNG:
                return samsungExplanationFragment;

            case TAB_POSITION_HTC:
                return htcExplanationFragment;

            case TAB_POSITION_SONY:
                return sonyExplanationFragment;

            case TAB_POSITION_HUAWEI:
                return huaweiExplanationFragment;

            case TAB_POSITION_ANDROID_2_3:
                return android23ExplanationFragment;

            // Reached only for a position outside 0 to 4, which getCount keeps the pager from
            // requesting.
            default:
                return null;
        }
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // There is no bounds check, so a position outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }



    @Override
    public int getCount() {
        return NUM_OF_TABS;
    }
}
