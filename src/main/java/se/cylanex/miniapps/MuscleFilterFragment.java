/*
 * Lets the user pick a muscle by touching an anatomy picture, and shows the choice as a label, a
 * highlighted image level and a front or back view. A touch is mapped from view coordinates onto
 * the anatomy_map bitmap, whose colour channels encode a muscle index. selectMuscle then stores
 * that index here and in VTApplication, updates the label and image level, notifies the
 * MuscleSelectionListener if one is set, and sends an analytics event. setSide swaps the visible
 * layers and re-runs selectMuscle, so the image level matches the new side.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

public class MuscleFilterFragment extends Fragment {
	
	private int[] imageLoc = new int[2];
	private LayerDrawable layers;
	private boolean isFront = true;
	private BitmapCache bitmapCache;
	private ImageView imageView;
	private View mfView;
	private View muscleFlip;
	private TextView muscleLabel;
	private String[] muscleLabels;
	private int currMuscle;
	private MuscleSelectionListener muscleSelectionListener;
	private View.OnTouchListener muscleListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float vx = event.getX();
			float vy = event.getY();
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
					R.drawable.anatomy_map);
			Bitmap map = bd.getBitmap();
			int viewWidth = imageView.getWidth();
			int viewHeight = imageView.getHeight();
			int srcWidth = map.getWidth();
			int srcHeight = map.getHeight();
	        
	        double svsx = (double) srcWidth / viewWidth ; // scale for x
	        double svsy = (double) srcHeight / viewHeight ; // scale for y
	        // The bitmap is treated as scaled uniformly by the larger ratio and centred. For
	        // example, a 400x800 bitmap in a 200x200 view gives sf 4 and a drawn size of 100x200,
	        // so ofsX is 50 and ofsY is 0. A touch at (100,100) then maps to bitmap pixel
	        // (200,400).
	        double sf = Math.max(svsx, svsy); // The applied image scale
	        double ofsX = (( viewWidth - (double) srcWidth / sf) / 2);
	        double ofsY = (( viewHeight - (double) srcHeight / sf) / 2);
	       
	        double stx = (vx - ofsX) * sf;
	        double sty = (vy - ofsY) * sf;
			// Touches in the margins fall outside the bitmap, so they are clamped to its edge
			// pixels before getPixel is called.
			int bx = Math.min(Math.max((int) stx, 0),
					map.getWidth() - 1);
			int by = Math.min(Math.max((int) sty, 0),
					map.getHeight() - 1);
			int m;
			// On the front, the blue channel divided by ten and rounded is the muscle index
			// itself; for example, blue 30 gives 3.
			if (isFront)
				m = Math.round(Color.blue(map.getPixel(bx, by)) / 10f);
			else {
				// On the back, the green channel gives a position in muscleBackNames, which is
				// translated to an index in muscleNames; a name that is not found yields -1, which
				// selectMuscle clamps to 0.
				int index = Math.round(Color.green(map.getPixel(bx, by)) / 10f);
				m = VTApplication.muscleNames.indexOf(VTApplication.muscleBackNames
						.get(index));
			}
			// Touching the muscle that is already selected toggles the selection back to 0.
			if (m == currMuscle)
				m = 0;
			selectMuscle(m);
			return false;
		}

	};
	private VTApplication vtapp;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mfView = inflater
				.inflate(R.layout.muscle_filter, container, false);
		imageView = (ImageView) mfView.findViewById(R.id.muscle_image);
		imageView.getLocationOnScreen(imageLoc);
		imageView.setOnTouchListener(muscleListener);
		layers = (LayerDrawable) imageView.getDrawable();
		muscleLabel = (TextView) mfView.findViewById(R.id.muscleLabel);
		muscleLabels = getResources().getStringArray(R.array.muscleLabels);
		muscleFlip = mfView.findViewById(R.id.muscleFlip);
		muscleFlip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flip();
			}
		});
		// Without saved state, the side follows the application's current muscle: indices below 9
		// count as front, matching selectMuscle's front levels. setSide also runs selectMuscle, so
		// the label, image level and an analytics event all follow from here.
		if (savedInstanceState != null) {
			currMuscle = savedInstanceState.getInt("currMuscle");
			setSide(savedInstanceState.getBoolean("isFront"));
		} else {
			currMuscle = vtapp.getCurrentMuscle();
			setSide(currMuscle < 9);
		}
		return mfView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		vtapp = (VTApplication) getActivity().getApplication();
	}
	
	public void setMuscleSelectionListener(MuscleSelectionListener msl) {
		muscleSelectionListener = msl;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currMuscle", currMuscle);
		outState.putBoolean("isFront", isFront);
	}
	private void selectMuscle(int muscle) {
		// A negative index becomes 0 before it indexes muscleLabels.
		muscle = Math.max(0, muscle);
		muscleLabel.setText(muscleLabels[muscle]);
		currMuscle = muscle;
		vtapp.setCurrentMuscle(muscle);
			int imageLevel = 0;
			// Front muscles 1 to 8 use their own index as the level, and higher ones show 0. On
			// the back, the level is 10 plus the muscle's position in muscleBackNames, so position
			// 3 gives 13; a muscle with no back position shows 0.
			if (isFront || muscle == 0) {
				imageLevel = muscle <= 8 ? muscle : 0;
			} else {
				int index = VTApplication.muscleBackNames.indexOf(VTApplication.muscleNames.get(muscle));
				imageLevel = index >= 1 ? 10 + index : 0;
			}
			imageView.setImageLevel(imageLevel);
			if (muscleSelectionListener != null)
				muscleSelectionListener.muscleSelectionChanged(muscle);
		VTApplication.getGaTracker().send(MapBuilder
					.createEvent(VTApplication.CATEGORY_MUSCLE_FILTER, // Category
							VTApplication.ACTION_DID_CHANGE_MUSCLE, // Action
							muscleLabels[muscle], // Label
							null) // Value
					.build());
	}
	
	public void flip() {
		setSide(!isFront);
	}
	/**
	 * Only the alpha changes, so both layers stay in the LayerDrawable. Reselecting currMuscle is
	 * needed because the same muscle maps to a different level on each side.
	 */
	public void setSide(boolean front) {
		if (front) {
			layers.findDrawableByLayerId(R.id.front).setAlpha(255);
			layers.findDrawableByLayerId(R.id.back).setAlpha(0);
		} else {
			layers.findDrawableByLayerId(R.id.front).setAlpha(0);
			layers.findDrawableByLayerId(R.id.back).setAlpha(255);
		}
		layers.invalidateSelf();
		isFront = front;
		selectMuscle(currMuscle);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	public interface MuscleSelectionListener {
		void muscleSelectionChanged(int currMuscle);
	}
}
