/*
 * Declares one callback that the sign-in and sign-up fragments implement by clearing field errors.
 */
package com.calrarex.amie.ui.fragment;

public interface Resumable {
    void onFragmentResume();
}
