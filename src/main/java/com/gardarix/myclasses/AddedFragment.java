/*
 * Holds which fragment is current as a volatile byte, starting at -1 unless one is given, and
 * tells one optional listener about changes. setCurrentFragment only forwards to setFragment when
 * the value differs, while setFragment always stores and notifies, even for an unchanged value.
 */
package com.gardarix.myclasses;

public class AddedFragment {
    private volatile byte currentFragment;
    public AddedFragment(){
        this.currentFragment = -1;
    }
    public interface ChangeFragmentListener{
        void onChangeFragment(byte fragment);
    }
    private ChangeFragmentListener listener;

    public AddedFragment(byte currentFragment) {
        this.currentFragment = currentFragment;
    }

    public byte getCurrentFragment() {
        return currentFragment;
    }
    public void setCurrentFragment(byte currentFragment){
        if(this.currentFragment != currentFragment){
            setFragment(currentFragment);
        }
    }
    public void setFragment(byte fragment){
        this.currentFragment = fragment;
        // The listener is read once into a local, so the null check and the call use the same
        // reference.
        ChangeFragmentListener listener = this.listener;
        if(listener != null){
            listener.onChangeFragment(fragment);
        }
    }
    public void setListener(ChangeFragmentListener listener){
        this.listener = listener;
    }
}
