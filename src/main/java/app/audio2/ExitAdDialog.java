/*
 * A dialog fragment with a title, a message, an optional icon and up to two buttons, plus a native
 * ad card when the hosting MainActivity holds a loaded NativeAd. onViewCreated fills the text
 * parts, first restoring them from the saved state so they survive recreation; onSaveInstanceState
 * writes the same four strings under matching keys. onResume then builds a NativeAdView from the
 * ad layout, copies each asset of the activity's ad into it and places it in the placeholder
 * frame. Both buttons share one ClickListener wrapping this fragment.
 */
package app.audio2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.audio.ClickListener;

import androidx.appcompat.app.AppCompatDialogFragment;

public class ExitAdDialog extends AppCompatDialogFragment {

    public static final int NO_ACTION = 0;
    /**
     * Null hides the matching view. Unlike AlertDialog, an empty string is still shown, as an
     * empty title, message or button.
     */
    public String okText, cancelText, title, message;
    /**
     * Drawable resource drawn to the left of the message. It is not written in
     * onSaveInstanceState, so after recreation it returns to -1 and no icon is shown.
     */
    public int iconResId;
    public ExitListener listener;

    public interface ExitListener {
    }

    public ExitAdDialog() {
        okText = null;
        cancelText = null;
        // -1 means no icon; onViewCreated only sets the message drawable when iconResId differs from -1.
        iconResId = -1;
        title = message = null;
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_exit_with_ad, container, false);
    }

    @Override
    public void onResume() {
        // Runs after the view exists, so getView() holds the inflated layout used below.
        super.onResume();

        // The ad card is filled only when the host is a MainActivity whose nativeAd is non-null;
        // otherwise it keeps the visibility the layout gives it.
        if (getActivity() instanceof MainActivity) {
            View view = getView();
            MainActivity activity = (MainActivity) getActivity();
            // onResume runs on every resume, so the ad view is rebuilt each time, and the
            // placeholder is cleared before adding it so only one ad view is ever inside it.
            if (activity.nativeAd != null) {
                view.findViewById(R.id.native_ad_card).setVisibility(View.VISIBLE);
                // Reuses the cached inflater when present, otherwise obtains one.
                // Inflated without a parent because it is added to the placeholder further down.
                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);

                NativeAd nativeAd = activity.nativeAd;

                MediaView mediaView = adView.findViewById(R.id.ad_media);
                // The media view must be registered before its content is set further down,
                // because that step reaches it through getMediaView().
                adView.setMediaView(mediaView);

                // Set other ad assets.
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setBodyView(adView.findViewById(R.id.ad_body));
                adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
                adView.setIconView(adView.findViewById(R.id.ad_app_icon));
                adView.setPriceView(adView.findViewById(R.id.ad_price));
                adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
                adView.setStoreView(adView.findViewById(R.id.ad_store));
                adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

                // Optional assets are checked before display and hidden when missing.
                if (nativeAd.getMediaContent() != null)
                    adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
                // Missing text assets use INVISIBLE so they keep their space and the card does not
                // shift. A missing icon below uses GONE and gives up its space.
                if (nativeAd.getBody() == null) {
                    adView.getBodyView().setVisibility(View.INVISIBLE);
                } else {
                    adView.getBodyView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                }

                if (nativeAd.getCallToAction() == null) {
                    adView.getCallToActionView().setVisibility(View.INVISIBLE);
                } else {
                    adView.getCallToActionView().setVisibility(View.VISIBLE);
                    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                }

                if (nativeAd.getIcon() == null) {
                    adView.getIconView().setVisibility(View.GONE);
                } else {
                    ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    adView.getIconView().setVisibility(View.VISIBLE);
                }

                if (nativeAd.getPrice() == null) {
                    adView.getPriceView().setVisibility(View.INVISIBLE);
                } else {
                    adView.getPriceView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
                }

                if (nativeAd.getStore() == null) {
                    adView.getStoreView().setVisibility(View.INVISIBLE);
                } else {
                    adView.getStoreView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
                }

                // The rating arrives as a Double and RatingBar takes a float, so it is converted;
                // a null rating hides the bar instead.
                if (nativeAd.getStarRating() == null) {
                    adView.getStarRatingView().setVisibility(View.INVISIBLE);
                } else {
                    ((RatingBar) adView.getStarRatingView())
                            .setRating(nativeAd.getStarRating().floatValue());
                    adView.getStarRatingView().setVisibility(View.VISIBLE);
                }

                if (nativeAd.getAdvertiser() == null) {
                    adView.getAdvertiserView().setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                    adView.getAdvertiserView().setVisibility(View.VISIBLE);
                }

                // Bind the native ad to its view.
                adView.setNativeAd(nativeAd);

                // Ensure that the parent view doesn't already contain an ad view.
                ((FrameLayout) view.findViewById(R.id.native_ad_placeholder)).removeAllViews();

                // Place the AdView into the parent.
                ((FrameLayout) view.findViewById(R.id.native_ad_placeholder)).addView(adView);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onViewCreated. The listener and iconResId are not
        // saved.
        outState.putString("titleText", title);
        outState.putString("messageText", message);
        outState.putString("okText", okText);
        outState.putString("cancelText", cancelText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ClickListener sharedListener = new ClickListener(this);
        Button yesBtn = view.findViewById(R.id.ok);
        Button noBtn = view.findViewById(R.id.cancel);
        TextView tvTitle = view.findViewById(R.id.title);
        TextView tvMsg = view.findViewById(R.id.message);

        // Both buttons get the listener even if they are hidden below; a hidden button simply
        // never receives clicks.
        view.findViewById(R.id.ok).setOnClickListener(sharedListener);
        view.findViewById(R.id.cancel).setOnClickListener(sharedListener);

        // On first creation savedInstanceState is null and the caller's values stand. On
        // recreation the saved strings replace the fields, including any saved nulls.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("titleText");
            message = savedInstanceState.getString("messageText");
            okText = savedInstanceState.getString("okText");
            cancelText = savedInstanceState.getString("cancelText");
        }

        if (title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        // A null message is hidden. Otherwise only the text is set, and visibility stays as the
        // layout defines it.
        if (message == null) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setText(message);
            // The zeros passed for the top, right and bottom sides mean no drawable is placed
            // there.
            if (iconResId != -1) {
                tvMsg.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
            }
        }

        // Null text hides the button. Its click listener was already attached above but cannot
        // fire while the button is hidden.
        if (okText != null) {
            yesBtn.setText(okText);
        } else {
            yesBtn.setVisibility(View.GONE);
        }

        if (cancelText != null) {
            noBtn.setText(cancelText);
        } else {
            noBtn.setVisibility(View.GONE);
        }
    }
}
