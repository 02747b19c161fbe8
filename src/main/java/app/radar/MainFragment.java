package app.radar;

import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import com.quatedor.radar.speedcam.MainActivity;

import animation.AnimationFactory;

public class MainFragment extends Fragment {

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      // A value of -1 plays the DOWN animation and a value of 1 plays UP; any other value falls
      // through to the default animation.
      if (MainActivity.lastSelectionOrder != -1) {
        switch (MainActivity.lastSelectionOrder) {
          case 1:
            return AnimationFactory.create(AnimationFactory.UP, enter, 500);
        }
      } else {
        return AnimationFactory.create(AnimationFactory.DOWN, enter, 500);
      }
    }
    return super.onCreateAnimation(transit, enter, nextAnim);
  }
}
