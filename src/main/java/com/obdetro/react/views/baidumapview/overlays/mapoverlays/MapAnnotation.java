/*
 * Describes a single map marker. Its icon is a built-in drawable, that drawable under a title
 * label, or a bitmap fetched from a URI. Setters store props, clear the instance icon and
 * recompute the anchor, and options() turns coordinate, icon, z-index and anchor into
 * MarkerOptions, or null until both a coordinate and an icon exist. Icons come through two static
 * LRU caches shared by all instances and emptied when the last instance is finalized: one of
 * descriptors keyed by title mode, disable state, source and size, and one of downloaded bitmaps
 * keyed by URI. addToMap does nothing here, so the marker is placed by update() after setMapView,
 * and remote images call update() when they arrive.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.rn30.react.R;
import com.obdetro.react.views.baidumapview.overlays.MapOverlay;

import java.util.concurrent.atomic.AtomicInteger;

public class MapAnnotation extends MapOverlay {
    /**
     * Concatenates whichever parts are set. For example, coordinate (31.2, 121.5), id "a", no
     * image and zIndex 3 give "LAT31.2LNG121.5aZ3". A zIndex of 1 or lower adds nothing, and with
     * nothing set the result is "".
     */
    public String getHash() {
        String hash = "";
        if (coordinate != null) {
            hash += "LAT" + coordinate.latitude + "LNG" + coordinate.longitude;
        }
        if (!TextUtils.isEmpty(getOverlayId())) {
            hash += getOverlayId();
        }
        if (!TextUtils.isEmpty(imageSrc)) {
            hash += "IMG" + imageSrc;
        }
        if (zIndex>1) {
            hash += "Z" + zIndex;
        }
        return hash;
    }
    
    private static String TAG = "MapAnnotation";

    /**
     * Holds at most 15 descriptors, counted per entry because sizeOf is not overridden.
     */
    private final static LruCache<String, BitmapDescriptor> sBitmapDescCache = new LruCache<String, BitmapDescriptor>(15);

    /**
     * Downloaded bitmaps keyed by URI, at most 10, so another annotation with the same URI skips
     * the download.
     */
    private final static LruCache<String, Bitmap> sBitmapCache = new LruCache<String, Bitmap>(10);

    /**
     * Null until set. While it is null, options() returns null and getHash leaves out the
     * position.
     */
    private LatLng coordinate;

    //prop showTitle
    private boolean showTitle;

    //prop title
    private String title;

    //prop disable
    private boolean disable;

    //prop image src
    private String imageSrc;

    //prop animation type
    private String animationType;

    // 使用默认 icon
    public boolean defaultIcon;

    // 图像宽度
    private int width;

    // 图像高度
    private int height;

    // Center X offset
    private int centerOffsetX;

    // Center Y offset
    private int centerOffsetY;

    // 重叠上层
    private int zIndex;

    /**
     * Null means getIcon must look the icon up or generate it again. The setters for title,
     * disable, source, size and title mode reset it.
     */
    private BitmapDescriptor icon;

    /**
     * Fractions of the icon's width and height that sit on the coordinate. They are set by
     * updateAnchor or by the range-checked setters.
     */
    private float anchorX;

    private float anchorY;

    private Bitmap customIcon;

    /**
     * Live instance count. init increments it, and finalize decrements it and clears both caches
     * at zero.
     */
    private final static AtomicInteger sObjectCount = new AtomicInteger(0);

    public MapAnnotation(Context context) {
        super(context);
        init(context);
    }

    public MapAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * With defaultIcon true, updateAnchor gives the bottom centre (0.5, 1.0). The size and offset
     * defaults only enter the anchor formula after defaultIcon is false and updateAnchor runs
     * again.
     */
    private void init(Context context) {
        sObjectCount.incrementAndGet();

        defaultIcon = true;
        width = 30;
        height = 41;

        centerOffsetX = 0;
        centerOffsetY = -20;
        updateAnchor();
        zIndex = 1;
    }

    @Override
    protected void finalize() throws Throwable {
        if (sObjectCount.decrementAndGet() == 0) {
            Log.i(TAG, "Recycle all bitmap cache");
            sBitmapDescCache.evictAll();
            sBitmapCache.evictAll();
        }
        super.finalize();
    }

    /**
     * A zero fade duration, so the image is set at once. The hierarchy is only there so a
     * DraweeHolder can drive the request.
     */
    private GenericDraweeHierarchy createDraweeHierarchy() {
        return new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setFadeDuration(0)
                .build();
    }

    @Override
    public MarkerOptions options() {
        Bundle bundle = new Bundle();
        if (getOverlayId() != null) {
            bundle.putString("id", getOverlayId());
        }
        BitmapDescriptor icon = getIcon();
        if (icon != null && coordinate != null) {
            MarkerOptions options = new MarkerOptions()
                    .position(coordinate)
                    .extraInfo(bundle)
                    .zIndex(zIndex)
                    .icon(icon)
                    .anchor(anchorX, anchorY);
            if (!TextUtils.isEmpty(animationType)) {
                options.animateType(MarkerOptions.MarkerAnimateType.grow);
            }
            Log.d(TAG, coordinate.latitude + "," + coordinate.longitude + " z:" + zIndex + " anchor:" + anchorX + "," + anchorY);
            return options;
        }
        return null;
    }

    public LatLng coordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public String title() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        this.icon = null;
    }

    public boolean disable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
        this.icon = null;
    }

    /**
     * Switches to custom-icon mode even when the map has no string "uri". In that case imageSrc
     * and customIcon keep their previous values. A cached bitmap is used at once. Otherwise
     * loading runs through loadUrl, which calls update() when the bitmap arrives.
     */
    public void setImageSrc(ReadableMap imageSrc) {
        defaultIcon = false;
        this.icon = null;
        if (imageSrc.hasKey("uri") && ReadableType.String.equals(imageSrc.getType("uri"))) {
            final String uri = imageSrc.getString("uri");
            this.imageSrc = uri;
            Bitmap bitmap = sBitmapCache.get(uri);
            if (bitmap != null) {
                this.customIcon = bitmap;
                return;
            }
            // The previous image is dropped, so it is not cached under the new source.
            this.customIcon = null;
            // runOnUiThread runs the task at once when already on the UI thread and posts it
            // otherwise, so the load may start after this method returns.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(uri);
                }
            });
        }
    }

    private void loadUrl(final String uri) {
        // Only http, https and file URIs are fetched. Any other URI leaves customIcon null, so
        // without a title no icon is built and options() stays null.
        if (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("file://")) {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .build();
            final DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
            final DraweeHolder<?> logoHolder = DraweeHolder.create(createDraweeHierarchy(), getContext());
            BaseControllerListener<ImageInfo> listener =
                    new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(
                                String id,
                                ImageInfo imageInfo,
                                Animatable anim) {
                            CloseableReference<CloseableImage> imageReference = null;
                            try {
                                // A later setImageSrc may have replaced imageSrc while this
                                // request was in flight, so a result for an old URI is discarded.
                                if (!uri.equals(imageSrc)) {
                                    return;
                                }
                                imageReference = dataSource.getResult();
                                if (imageReference != null) {
                                    CloseableImage image = imageReference.get();
                                    if (image instanceof CloseableStaticBitmap) {
                                        CloseableStaticBitmap closeableStaticBitmap = (CloseableStaticBitmap) image;
                                        Bitmap bitmap = closeableStaticBitmap.getUnderlyingBitmap();
                                        if (bitmap != null) {
                                            // Copied into a mutable ARGB_8888 bitmap because the
                                            // pipeline reference is closed in the finally block.
                                            // The copy stays usable after that.
                                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                            customIcon = bitmap;
                                            sBitmapCache.put(imageSrc, customIcon);
                                            // Rebuilds the marker through options(). getIcon now
                                            // finds customIcon and keys it by source and size.
                                            update();
                                        }
                                    }
                                }
                            } finally {
                                // Runs even after the stale-URI return, so the data source,
                                // reference and holder are released on that path too.
                                dataSource.close();
                                if (imageReference != null) {
                                    CloseableReference.closeSafely(imageReference);
                                }
                                logoHolder.onDetach();
                            }
                        }
                    };
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setControllerListener(listener)
                    .setOldController(logoHolder.getController())
                    .build();
            // Attached before the controller is set, so setting the controller starts the request.
            // The listener detaches the holder once the image is set.
            logoHolder.onAttach();
            logoHolder.setController(controller);
        }
    }

    /**
     * Takes dp and stores px; for example, 30 dp at xdpi 480 becomes 90. The new size changes the
     * custom-icon cache key and the anchor.
     */
    public void setImageSize(int width, int height) {
        this.width = dpToPx(width);
        this.height = dpToPx(height);
        this.icon = null;
        updateAnchor();
    }

    /**
     * Takes dp and stores px. The icon is kept because the offset only moves the anchor, not the
     * bitmap.
     */
    public void setCenterOffset(int centerOffsetX, int centerOffsetY) {
        this.centerOffsetX = dpToPx(centerOffsetX);
        this.centerOffsetY = dpToPx(centerOffsetY);
        updateAnchor();
    }

    /**
     * Read when options() builds the marker. It is part of getHash only when above 1.
     */
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        // Clearing the instance icon makes the next getIcon rebuild or look up the icon for the
        // new title mode; the other setters that change the icon clear it too.
        this.icon = null;
        updateAnchor();
    }

    /**
     * Any non-empty value turns on the grow animation in options().
     */
    public void setAnimationType(String animationType) {
        this.animationType = animationType;
    }

    /**
     * Tries the instance icon, then the shared cache by key, then generateIcon. A null key,
     * meaning a custom source whose bitmap has not arrived, skips the cache. A cache hit does not
     * set this.icon, so later calls repeat the lookup.
     */
    private BitmapDescriptor getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        String key = getBitmapDescKey();
        if (key != null) {
            BitmapDescriptor descriptor = sBitmapDescCache.get(key);
            if (descriptor != null) {
                return descriptor;
            }
        }
        BitmapDescriptor desc = generateIcon();
        if (key != null && desc != null) {
            sBitmapDescCache.put(key, desc);
        }
        return desc;
    }

    /**
     * Title mode wins over any custom image and inflates the layout with the title and store
     * drawable. Otherwise it uses the store drawable, or the downloaded bitmap in custom mode. It
     * returns null for a custom source that has not loaded.
     */
    private BitmapDescriptor generateIcon() {
        if (showTitle) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.baidu_map_annotation, null, false);
            TextView textView = view.findViewById(R.id.tv_title);
            textView.setText(title);
            ImageView imageView = view.findViewById(R.id.img_anno);
            int resId = disable ? R.drawable.store_icon_disabled : R.drawable.store_icon;
            imageView.setBackgroundResource(resId);
            this.icon = BitmapDescriptorFactory.fromView(view);
        } else {
            if (defaultIcon) {
                int resId = disable ? R.drawable.store_icon_disabled : R.drawable.store_icon;
                this.icon = BitmapDescriptorFactory.fromResource(resId);
            } else if (customIcon != null) {
                int bWidth = customIcon.getWidth();
                int bHeight = customIcon.getHeight();
                Bitmap bitmap;
                // Rescales only when a positive target differs from the bitmap. For example, a
                // 60x82 bitmap with width 30 and height 41 gets scale 0.5 on both axes.
                if ((height > 0 && bHeight != height)
                        || (width > 0 && bWidth != width)) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(
                            (float) width / bWidth,
                            (float) height / bHeight);
                    bitmap = Bitmap.createBitmap(
                            customIcon,
                            0, 0,
                            bWidth, bHeight,
                            matrix,
                            true);
                } else {
                    bitmap = customIcon;
                }
                this.icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            }
        }
        return this.icon;
    }

    private String getBitmapDescKey() {
        // Title mode keys on title and disable state, for example "Shop-false". Default mode keys
        // on disable alone, "true" or "false". Custom mode keys on source plus pixel size, and the
        // key is null until the bitmap exists.
        if (showTitle) {
            return (title + "-" + disable);
        }
        if (defaultIcon) {
            return String.valueOf(disable);
        }
        if (customIcon != null) {
            return (imageSrc + ":" + width + "-" + height);
        }
        return null;
    }

    @Override
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private void updateAnchor() {
        // Places the icon's centre centerOffset px from the coordinate, with a negative Y above
        // it. For example, with width 30, height 41 and offset (0, -20), anchorX = (15 - 0) / 30 =
        // 0.5 and anchorY = (20.5 + 20) / 41 ≈ 0.988. The default icon ignores size and offset: it
        // uses the bottom centre, or 0.69863015 of the height with a title.
        if (defaultIcon) {
            if (showTitle) {
                anchorX = 0.5f;
                anchorY = 0.69863015f;
            } else {
                anchorX = 0.5f;
                anchorY = 1.0f;
            }
        } else {
            anchorX = (width / 2.0f - centerOffsetX) / width;
            anchorY = (height / 2.0f - centerOffsetY) / height;
        }
    }

    /**
     * Values outside 0..1 are ignored and the current anchor is kept. A later size, offset or
     * title-mode change runs updateAnchor and overwrites a value set here.
     */
    public void setAnchorX(float anchorX) {
        if (anchorX > 1f || anchorX < 0f) {
            return;
        }
        this.anchorX = anchorX;
    }

    /**
     * Rejects values outside 0..1. updateAnchor, run by the size, offset and title-mode setters,
     * replaces whatever is set here.
     */
    public void setAnchorY(float anchorY) {
        if (anchorY > 1f || anchorY < 0f) {
            return;
        }
        this.anchorY = anchorY;
    }

    /**
     * Adds nothing. The marker is placed by update() once setMapView has supplied the map.
     */
    @Override
    public void addToMap(TextureMapView mapView) {

    }
}
