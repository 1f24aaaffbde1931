/*
 * Concrete floating icon: inflates its layout into the magnet view, finds the image and chooses
 * the logo from the main host cached for the resolved channel. The channel follows up to two
 * cached childId links, the same chain XFCenterActivity uses, and the default logo stays when no
 * host matches.
 */
package com.melredor.sdk.ball;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.ResourceHelper;

public class MLFloatingView extends FloatingMagnetView {
    private final ImageView iconImage;
    private final LinearLayout imageLayout;

    public MLFloatingView(Context context) {
        this(context, ResourceHelper.getIdentifier(context, "R.layout.ml_float_icon_view"));
    }

    public MLFloatingView(Context context, int id) {
        super(context, null);

        // Inflating with this as root makes the layout's views children of the icon, so the
        // findViewById calls below find them.
        FrameLayout.inflate(context, id, this);

        iconImage = (ImageView) findViewById(ResourceHelper.getIdentifier(context, "R.id.ml_float_img"));
        String value = "R.drawable.default_float_logo";
        // The default logo is set first; the call after the host checks sets the final choice,
        // still the default when nothing matched.
        iconImage.setImageResource(ResourceHelper.getIdentifier(context, value));
        // E.g. a current channel with childId A, and A with childId B, reads mainHost@B; with only
        // A, mainHost@A; with neither, the current channel's own entry.
        String currChannelId = MLSDK.getInstance().getCache("childId@" + MLSDK.getInstance().getCurrChannel());
        String mainHost =null;
        if (currChannelId!=null && currChannelId.length()>0) {
            String childChildId = MLSDK.getInstance().getCache("childId@" + currChannelId);
            if(childChildId!=null && childChildId.length()>0) {
                mainHost = MLSDK.getInstance().getCache("mainHost@" + childChildId);
            }else{
                mainHost = MLSDK.getInstance().getCache("mainHost@" + currChannelId);
            }
        }else{
            mainHost = MLSDK.getInstance().getCache("mainHost@" + MLSDK.getInstance().getCurrChannel());
        }
        // Only values starting with http are tested; checks run in order and the first substring
        // hit picks the drawable.
        if(mainHost!=null && mainHost.startsWith("http")){
            if (mainHost.contains("host-one.example")) {
                value = "R.drawable.ml_float_logo";
            } else if (mainHost.contains("host-two.example")) {
                value = "R.drawable.cs_float_logo";
            } else if (mainHost.contains("host-three.example")) {
                value = "R.drawable.ms_float_logo";
            } else if (mainHost.contains("host-four.example")) {
                value = "R.drawable.sd_float_logo";
            } else if (mainHost.contains("host-five.example")) {
                value = "R.drawable.ht_float_logo";
            } else if (mainHost.contains("host-six.example")) {
                value = "R.drawable.ym_float_logo";
            }
        }
        iconImage.setImageResource(ResourceHelper.getIdentifier(context, value));
        imageLayout = (LinearLayout) findViewById(ResourceHelper.getIdentifier(context, "R.id.ml_float_img_lay"));
    }

    public int getImageWidth() {
        // Also 0 before layout, since getWidth stays 0 until the view is laid out.
        if (this.iconImage == null) return 0;
        return iconImage.getWidth();
    }

    public void setIconImage(int resId) {
        iconImage.setImageResource(resId);
    }
    public void setImageAlpha(float alpha) {
        try {
            iconImage.setAlpha(alpha);
        }catch(Exception ex){
        }
    }
}
