/*
 * Inflates the streak layout as the fragment's whole view, without attaching it to the container,
 * because the fragment manager adds it there itself.
 */
package streak;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import rstream.diy.papercrafts.R;

public class StreakFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_streak, container, false);
    }
}
