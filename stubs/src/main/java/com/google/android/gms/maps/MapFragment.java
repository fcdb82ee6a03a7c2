// Stand-in for Google Play services maps (its renderer can't run here): a fragment whose view draws
// a flat background and passes taps to its GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private static final int BACKGROUND_COLOR = 0xffe8e4dc;

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new MapView(inflater.getContext(), mMap);
        mMap.setView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        mMap.onDestroy();
        super.onDestroy();
    }

    /** The map is handed over on the main thread after the current work, as Play services does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    private static class MapView extends View {
        private final GoogleMap mMap;
        private final int mTouchSlop;
        private float mDownX;
        private float mDownY;

        MapView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * Unlike Play services, which draws map tiles, this stub only fills the view with one flat
         * colour.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(BACKGROUND_COLOR);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mMap.notifyCameraChange();
        }

        /**
         * Only taps reach the map here; unlike Play services, dragging and pinching do not move or
         * zoom the camera.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getX();
                mDownY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < mTouchSlop) {
                performClick();
                mMap.onTap(event.getX(), event.getY());
            }
            return true;
        }
    }
}
