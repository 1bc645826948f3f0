/*
 * Gives JavaScript an image upload bridge. Each call hands its work to a single-worker executor,
 * which copies the JS maps into string maps, resolves each image entry to a local file path,
 * writes a JPEG per image in the cache directory (or reuses a small JPEG), and posts everything as
 * one multipart form request. Before sending, it emits a compressedImageInfo event listing each
 * file's path, uri, quality and byte length. The OkHttp Call stays in mHttpCalls under the
 * caller's id until its callback fires, so cancel can find it. Each callback then settles the
 * promise and prunes the upload-*.jpg cache files.
 */
package com.obdetro.react.modules.imageuploader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.common.internal.Predicate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.obdetro.react.common.exception.ErrorType;
import com.obdetro.react.utils.BitmapUtils;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every ReactMethod returns at once to JS. Results arrive through the Promise after the executor
 * task and then the OkHttp callback have run.
 */
public class ImageUploaderModule extends ReactContextBaseJavaModule {

    private static final String TAG="ImageUploaderModule";

    /**
     * Keys read from each image map in getImageItem. Only uri is required; the others fall back to
     * defaults.
     */
    private static final String KEY_FILE_KEY = "fileKey";
    private static final String KEY_QUALITY = "quality";
    private static final String KEY_MAX_WIDTH = "maxWidth";
    private static final String KEY_MAX_HEIGHT = "maxHeight";
    private static final String KEY_URI = "uri";

    /**
     * Maps the caller's id to its in-flight Call. Entries are added on the executor thread and
     * removed on OkHttp callback threads, so the map must be concurrent.
     */
    private Map<String,Call> mHttpCalls=new ConcurrentHashMap<>();
    /**
     * With core size 0, max size 1 and an unbounded queue, ThreadPoolExecutor starts one worker
     * when none exists and queues the rest. All tasks, cancel included, therefore run one at a
     * time in submission order, and the idle worker ends after 60 s. A cancel waits behind image
     * processing but not behind network transfer, which runs on OkHttp's threads after enqueue.
     */
    private ThreadPoolExecutor mExecutor=new ThreadPoolExecutor(0,1,60,
            TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
    /**
     * Null until initialize runs; both upload paths call newCall on it.
     */
    private OkHttpClient mOkHttpClient;

    public ImageUploaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        // newBuilder keeps the shared client's pool and dispatcher and only raises the read and
        // write timeouts to 60 s.
        mOkHttpClient = OkHttpClientProvider.getOkHttpClient().newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Resizes each image through BitmapUtils.scaleImage within its maxWidth/maxHeight and writes
     * it at its requested quality, so even small JPEGs are re-encoded.
     */
    @ReactMethod
    public void uploadImage(final String id, final String serverAddress, final ReadableMap serverParams,
                            final ReadableMap headers, final ReadableArray images, final Promise promise) {

        mExecutor.submit(new RunnableCatch() {
            @Override
            public void runWithCatch() {

                Log.u(TAG, "uploadImage() called with: id = [" + id + "], serverAddress = [" + serverAddress
                        + "], serverParams = [" + serverParams + "], headers = [" + headers + "], images = [" + images + "]");

                // A missing id or address rejects before any image is read. The id matters because
                // it keys mHttpCalls and is echoed in the event.
                if(TextUtils.isEmpty(id)||TextUtils.isEmpty(serverAddress)){
                    promise.reject(ErrorType.PARAM_NULL.getCode(),"参数缺失");
                    Log.u(TAG,"uploadImage 参数缺失id:"+id+" serverAddress:"+serverAddress);
                    return;
                }

                // Values are read with getString. A value it cannot read as a string throws, which
                // reaches onCatch and rejects with -1100.
                Map<String,String> params=new HashMap<>();
                if (serverParams != null) {

                    ReadableMapKeySetIterator iterator = serverParams.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String key=String.valueOf(iterator.nextKey());
                        params.put(key, serverParams.getString(key));
                    }
                }


                // Copied the same way; the map later goes to Headers.of.
                Map<String,String> requestHeaders=new HashMap<>();
                if (headers != null) {
                    ReadableMapKeySetIterator iterator = headers.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String key=String.valueOf(iterator.nextKey());
                        requestHeaders.put(key, headers.getString(key));
                    }
                }

                // Invalid entries are dropped silently, not rejected, and default keys keep the
                // original index. For example, [entry without uri, valid entry] yields a list of
                // one whose key is file1. An empty list still uploads the form fields alone.
                List<ImageToUpload> imageToUploadList=new ArrayList<>();
                if (images != null) {

                    int size=images.size();
                    for(int i=0;i<size;i++){
                        ImageToUpload imageToUpload=getImageItem(images.getMap(i),"file"+i);
                        if(imageToUpload==null){
                            continue;
                        }
                        imageToUploadList.add(imageToUpload);
                    }
                }

                // Returns once the request is enqueued, which frees the executor for the next
                // task.
                upload(id,promise,serverAddress,params,requestHeaders,imageToUploadList);
            }

            @Override
            public void onCatch(Throwable e) {
                super.onCatch(e);
                // The code used for any Throwable escaping runWithCatch, including one thrown
                // inside upload.
                promise.reject("-1100",e);
            }
        });
    }

    /**
     * Input handling matches uploadImage, but images go through processPicture(ImageToUpload),
     * which chooses size and quality itself. maxWidth, maxHeight and quality are only validated
     * here, so an out-of-range value still drops the entry.
     */
    @ReactMethod
    public void uploadByAutoCompress(final String id, final String serverAddress, final ReadableMap serverParams,
                                     final ReadableMap headers, final ReadableArray images, final Promise promise) {

        mExecutor.submit(new RunnableCatch() {
            @Override
            public void runWithCatch() {

                Log.u(TAG, "uploadImage() called with: id = [" + id + "], serverAddress = [" + serverAddress
                        + "], serverParams = [" + serverParams + "], headers = [" + headers + "], images = [" + images + "]");

                if(TextUtils.isEmpty(id)||TextUtils.isEmpty(serverAddress)){
                    promise.reject(ErrorType.PARAM_NULL.getCode(),"参数缺失");
                    Log.u(TAG,"uploadByAutoCompress 参数缺失id:"+id+" serverAddress:"+serverAddress);
                    return;
                }

                Map<String,String> params=new HashMap<>();
                if (serverParams != null) {

                    ReadableMapKeySetIterator iterator = serverParams.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String key=String.valueOf(iterator.nextKey());
                        params.put(key, serverParams.getString(key));
                    }
                }


                Map<String,String> requestHeaders=new HashMap<>();
                if (headers != null) {
                    ReadableMapKeySetIterator iterator = headers.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String key=String.valueOf(iterator.nextKey());
                        requestHeaders.put(key, headers.getString(key));
                    }
                }

                List<ImageToUpload> imageToUploadList=new ArrayList<>();
                if (images != null) {

                    int size=images.size();
                    for(int i=0;i<size;i++){
                        ImageToUpload imageToUpload=getImageItem(images.getMap(i),"file"+i);
                        if(imageToUpload==null){
                            continue;
                        }
                        imageToUploadList.add(imageToUpload);
                    }
                }

                uploadAutoCompress(id,promise,serverAddress,params,requestHeaders,imageToUploadList);
            }

            @Override
            public void onCatch(Throwable e) {
                super.onCatch(e);
                promise.reject("-1100",e);
            }
        });
    }

    /**
     * Runs on the same executor, so it sees any Call stored by an earlier task. It rejects when no
     * Call is recorded: that covers uploads already finished, since both callbacks remove their
     * entry, and ids never used.
     */
    @ReactMethod
    public void cancel(final String id, final Promise promise){

        mExecutor.submit(new RunnableCatch() {
            @Override
            public void runWithCatch() {
                Call call=mHttpCalls.get(id);
                if(call==null){
                    Log.u(TAG,"call_is_null");
                    promise.reject(ErrorType.PARAM_INVALID.getCode(),"参数错误");
                    return;
                }

                // OkHttp reports cancellation of an enqueued call through onFailure. The upload's
                // own promise is therefore rejected with the network error code, while this one
                // resolves with null.
                call.cancel();

                mHttpCalls.remove(id);
                promise.resolve(null);
            }

            @Override
            public void onCatch(Throwable e) {
                super.onCatch(e);
                promise.reject("-1100",e);
            }
        });

    }

    /**
     * Shares upload's flow except for the processPicture overload and what quality the event
     * reports.
     */
    private void uploadAutoCompress(final String id, final Promise promise, String serverAddress, Map<String, String> serverParams,
                                    Map<String,String> headers, List<ImageToUpload> images) {

        // Form fields are added before any file part, so they come first in the body.
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (serverParams != null && serverParams.size() > 0) {
            Set<String> keys=serverParams.keySet();
            for(String key:keys){
                builder.addFormDataPart(key, serverParams.get(key));
            }
        }

        WritableArray imageArray= Arguments.createArray();

        for(ImageToUpload image:images) {
            String str = "process image " + image.toString();
            Log.u(TAG,str);

            // The first image that fails rejects the whole upload before any request is built.
            // Files already written for earlier images stay in the cache dir, since this path does
            // not call deleteImageFile.
            File file = processPicture(image);
            if (file == null) {
                str = "图片处理失败";
                promise.reject(ErrorType.EXCEPTION.getCode(), str);
                Log.u(TAG,str);
                return;
            }

            builder.addFormDataPart(image.fileKey,file.getName(),
                    RequestBody.create(MediaType.parse("image/*"), file));

            // quality here is the value processPicture wrote back: the one getCompressParam chose,
            // or the requested or default value when the source was reused unchanged.
            WritableMap map=Arguments.createMap();
            map.putString("fileName",image.fileName);
            map.putString("uri",image.originUri);
            map.putInt("quality",image.quality);
            map.putDouble("fileLength",file.length());
            imageArray.pushMap(map);

        }

        // The event goes out before the request is built, so JS receives the sizes even if the
        // upload later fails.
        WritableMap writableMap=Arguments.createMap();
        writableMap.putArray("files",imageArray);
        writableMap.putString("id",id);
        EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(),
                "compressedImageInfo",writableMap);

        Request request = new Request.Builder()
                .url(serverAddress)
                .headers(Headers.of(headers))
                .post(builder.build())
                .build();

        // Stored before enqueue, so a cancel queued after this task always finds it.
        Call call = mOkHttpClient.newCall(request);
        mHttpCalls.put(id, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Both callbacks remove the entry, so a later cancel for this id rejects.
                mHttpCalls.remove(id);
                promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(),"网络错误",e);
                Log.u(TAG, "uploadAutoCompress", e);
                deleteImageFile();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                mHttpCalls.remove(id);
                if (response.isSuccessful()) {
                    // string() reads the whole body as text and closes it. JS receives the raw
                    // text, not a parsed object.
                    promise.resolve(response.body().string());
                } else {
                    // A non-2xx status rejects with a userInfo map carrying http_code and
                    // http_message.
                    promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(),"图片上传失败",
                            Arguments.fromMap(MapBuilder.of("http_code",response.code(),
                                    "http_message",response.message())));
                    Log.u(TAG, "uploadAutoCompress code: " + response.code() + " message: " + response.message());
                }
                // Cleanup runs after every response, successful or not.
                deleteImageFile();
            }
        });
    }


    /**
     * Each image is written through the four-argument processPicture with the requested limits and
     * quality. The reported quality is therefore the one the caller asked for.
     */
    private void upload(final String id,final Promise promise, String serverAddress, Map<String, String> serverParams,
                        Map<String,String> headers, List<ImageToUpload> images) {

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (serverParams != null && serverParams.size() > 0) {
            Set<String> keys=serverParams.keySet();
            for(String key:keys){
                builder.addFormDataPart(key, serverParams.get(key));
            }
        }

        WritableArray imageArray= Arguments.createArray();

        for(ImageToUpload image:images) {
            String str = "process image " + image.toString();
            Log.u(TAG,str);

            // A null result rejects the whole upload, as in uploadAutoCompress.
            File file = processPicture(image.fileName, image.maxWidth, image.maxHeight, image.quality);
            if (file == null) {
                str = "图片处理失败";
                promise.reject(ErrorType.EXCEPTION.getCode(), str);
                Log.u(TAG,"upload"+str);
                return;
            }

            builder.addFormDataPart(image.fileKey,file.getName(),
                    RequestBody.create(MediaType.parse("image/*"), file));

            WritableMap map=Arguments.createMap();
            map.putString("fileName",image.fileName);
            map.putInt("quality",image.quality);
            map.putString("uri",image.originUri);
            map.putDouble("fileLength",file.length());
            imageArray.pushMap(map);

        }

        WritableMap writableMap=Arguments.createMap();
        writableMap.putArray("files",imageArray);
        writableMap.putString("id",id);
        EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(),
                "compressedImageInfo",writableMap);

        Request request = new Request.Builder()
                .url(serverAddress)
                .headers(Headers.of(headers))
                .post(builder.build())
                .build();
        Call call = mOkHttpClient.newCall(request);
        mHttpCalls.put(id, call);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHttpCalls.remove(id);
                promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(),"网络错误",e);
                Log.u(TAG, "upload", e);
                deleteImageFile();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                mHttpCalls.remove(id);
                if (response.isSuccessful()) {
                    promise.resolve(response.body().string());
                } else {
                    promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(),"图片上传失败",
                            Arguments.fromMap(MapBuilder.of("http_code",response.code(),
                                    "http_message",response.message())));
                    Log.u(TAG, "upload code: " + response.code() + " message: " + response.message());
                }
                deleteImageFile();
            }
        });
    }

    /**
     * Returns null for a null map or one without uri, an unresolvable path, quality outside
     * 1..100, or maxWidth or maxHeight below 1. fileName holds the resolved local path, and
     * originUri keeps the uri JS sent.
     */
    private ImageToUpload getImageItem(ReadableMap options,String defaultFileKey) {

        if(options==null||options.hasKey(KEY_URI)==false){
            Log.u(TAG,"getImageItem options_is_null");
            return null;
        }

        String uri=options.getString(KEY_URI);

        // An unresolvable uri gives an empty path, and the entry is then dropped.
        String filePath= BitmapUtils.getRealFilePath(getReactApplicationContext(),uri);
        if(TextUtils.isEmpty(filePath)){
            Log.u(TAG,"getImageItem file_name_is_null");
            return null;
        }

        ImageToUpload imageToUpload=new ImageToUpload();
        imageToUpload.fileName=filePath;
        // fileKey becomes the multipart field name. Two entries with the same key are both sent as
        // separate parts.
        imageToUpload.fileKey=options.hasKey(KEY_FILE_KEY)?options.getString(KEY_FILE_KEY):defaultFileKey;
        imageToUpload.originUri=uri;

        if(options.hasKey(KEY_QUALITY)){
            imageToUpload.quality =options.getInt(KEY_QUALITY);
            if(imageToUpload.quality <=0||imageToUpload.quality >100){
                Log.u(TAG,"getImageItem quality_illegal "+imageToUpload.quality);
                return null;
            }
        }else{
            // Absent quality means 100. A value of 0 or 101 returns null instead.
            imageToUpload.quality =100;
        }

        if(options.hasKey(KEY_MAX_WIDTH)){
            imageToUpload.maxWidth =options.getInt(KEY_MAX_WIDTH);
            if(imageToUpload.maxWidth <1){
                Log.u(TAG,"getImageItem maxWidth_illegal "+imageToUpload.maxWidth);
                return null;
            }
        }else{
            // -1 is kept as-is and passed straight to scaleImage when the key is absent.
            imageToUpload.maxWidth =-1;
        }

        if(options.hasKey(KEY_MAX_HEIGHT)){
            imageToUpload.maxHeight =options.getInt(KEY_MAX_HEIGHT);
            if(imageToUpload.maxHeight <1){
                Log.u(TAG,"getImageItem maxHeight_illegal "+imageToUpload.maxHeight);
                return null;
            }
        }else{
            imageToUpload.maxHeight =-1;
        }

        return imageToUpload;
    }

    /**
     *处理压缩图片
     *
     * @param filePath
     */
    private File processPicture(String filePath, int maxWidth, int maxHeight,int outputQuality) {
        // Scales the file through scaleImage, rotates it by the degree readPictureDegree reports,
        // and writes a JPEG at outputQuality into a new cache file. It returns null when rotation
        // yields no bitmap or an IOException comes before the file is created. If the exception
        // comes after the file is created, that file is still returned.
        Bitmap scaledBitmap=null,rotateBitmap=null;
        File compressedFile=null;
        FileOutputStream fileOutputStream=null;
        try {

            scaledBitmap=BitmapUtils.scaleImage(filePath,maxWidth,maxHeight);

            rotateBitmap=null;
            int degree=BitmapUtils.readPictureDegree(filePath);
            rotateBitmap= BitmapUtils.rotateBitmap(scaledBitmap,degree);
            if(rotateBitmap==null){
                Log.u(TAG,"processPicture rotateBitmap_is_null");
                return null;
            }

            // The upload- prefix and .jpg suffix must match deleteImageFile's predicate, or these
            // files would never be pruned. The random 64-bit hex keeps names from different images
            // apart.
            compressedFile = new File(getReactApplicationContext().getCacheDir(),
                    "upload-" + Long.toHexString(UUID.randomUUID().getLeastSignificantBits()) + ".jpg");

            fileOutputStream = new FileOutputStream(compressedFile);
            rotateBitmap.compress(Bitmap.CompressFormat.JPEG, outputQuality, fileOutputStream);

            String out="processPicture: degree="+degree
                    +" height="+rotateBitmap.getHeight()+" width="+rotateBitmap.getWidth()
                    +" fileSize="+compressedFile.length();
            Log.u(TAG,out);


        } catch (IOException e) {

            // Only IOException is handled here. Anything else propagates to RunnableCatch and
            // rejects with -1100.
            Log.u(TAG, "process image error", e);
        }finally {

            // If rotateBitmap handed back the same instance, the second recycle of that bitmap
            // does nothing.
            if(scaledBitmap!=null){
                scaledBitmap.recycle();
            }

            if(rotateBitmap!=null){
                rotateBitmap.recycle();
            }

            // Close errors are ignored; by then compress has written everything it will.
            if(fileOutputStream!=null){
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return compressedFile;
    }

    /**
     *处理图片
     *
     * @param image its quality becomes the one the JPEG is written with
     */
    private File processPicture(ImageToUpload image) {
        // Picks the output size and quality itself: a small JPEG goes up unchanged, and other
        // files are decoded, resized and rotated by BitmapUtils, then written as JPEG. It returns
        // null for a missing name or file, missing compress parameters, a failed decode, or a null
        // rotation. On any later Throwable it falls back to a copy of the source bytes.
        String sourceFileName = image.fileName;
        Bitmap scaledBitmap=null,rotateBitmap=null,processBitmap=null;
        File compressedFile=null;
        FileOutputStream fileOutputStream=null;

        if(sourceFileName==null){
            Log.u(TAG,"processPicture fileName_is_null");
            return null;
        }

        File sourceFile=new File(sourceFileName);
        if(!sourceFile.exists()){
            Log.u(TAG,"processPicture sourceFile_not_exists");
            return null;
        }

        int width=0;
        int height=0;
        int quality=0;
        try {

            // small jpeg files are uploaded as they are
            if(sourceFile.length()<512000L&&
                    (sourceFileName.endsWith(".jpg")||sourceFileName.endsWith(".jpeg"))){
                // The extension check is case-sensitive. A 300000-byte photo.jpg is returned
                // unchanged, while a 300000-byte photo.JPG or photo.png is recompressed. The
                // returned file is the source itself, outside the cache dir, so deleteImageFile
                // never touches it, and image.quality keeps its validated value.
                Log.u(TAG,"file_illegal"+sourceFile.getAbsolutePath());
                return sourceFile;
            }

            // Entries 0, 1 and 2 are width, height and quality, truncated to int. The second
            // argument passes through unchanged, and a null result ends the method with null.
            double[] compressParams=BitmapUtils.getCompressParam(sourceFile, 1.048576E08);
            if(compressParams==null){
                Log.u(TAG,"compressParam_is_null");
                return null;
            }
            width=(int)compressParams[0];
            height=(int)compressParams[1];
            quality=(int)compressParams[2];
            Log.u(TAG,
                    String.format("compressParam: width:%s  height:%s  quality:%s", width, height, quality));

            scaledBitmap=BitmapUtils.newScaleImage(sourceFileName,width,height);
            if(scaledBitmap==null){
                Log.u(TAG,"decodeBitmap is_null");
                return null;
            }

            // resizeBitmap may hand back the same instance. scaledBitmap is recycled only when it
            // differs, so processBitmap stays usable.
            processBitmap=BitmapUtils.resizeBitmap(scaledBitmap,width,height);


            if(scaledBitmap!=processBitmap){
                scaledBitmap.recycle();
            }

            rotateBitmap=null;
            int degree=BitmapUtils.readPictureDegree(sourceFileName);
            rotateBitmap= BitmapUtils.rotateBitmap(processBitmap,degree);
            if(rotateBitmap==null){
                Log.u(TAG,"rotateBitmap_is_null");
                return null;
            }

            compressedFile = new File(getReactApplicationContext().getCacheDir(),
                    "upload-" + Long.toHexString(UUID.randomUUID().getLeastSignificantBits()) + ".jpg");

            fileOutputStream = new FileOutputStream(compressedFile);
            rotateBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            // Written back so uploadAutoCompress reports the quality actually used in the
            // compressedImageInfo event.
            image.quality=quality;

            String out="processPicture: degree="+degree
                    +" height="+rotateBitmap.getHeight()+" width="+rotateBitmap.getWidth()
                    +" fileSize="+compressedFile.length();
            Log.u(TAG,out);



        } catch (Throwable throwable) {

            // Any Throwable lands here. If the cache file already exists, the source bytes are
            // copied into it, and the upload continues with unmodified content under a .jpg name.
            // A Throwable thrown before that file exists leaves compressedFile null, which the
            // caller rejects.
            Log.u(TAG, ErrorStackUtil.getCrashStack(throwable));
            if(compressedFile!=null){
                boolean result=FileUtil.copyFileTo(sourceFile,compressedFile);
                Log.u(TAG, "processPicture fail ,use origin file:"+result);
            }

        }finally {

            // scaledBitmap is not recycled here, since it was either recycled already or is the
            // same object as processBitmap.
            if(processBitmap!=null){
                processBitmap.recycle();
            }

            if(rotateBitmap!=null){
                rotateBitmap.recycle();
            }

            if(fileOutputStream!=null){
                try {
                    fileOutputStream.close();

                } catch (IOException ignored) {
                }
            }
        }



        return compressedFile;
    }


    /**
     * Runs on an OkHttp callback thread after each finished request. The predicate limits deletion
     * to existing cache files named upload-*.jpg. How the value 10 is used, and which of those
     * files go, is decided by deleteFileByTime. The cache dir is shared, so one request's cleanup
     * also sees files written for other uploads.
     */
    private void deleteImageFile(){
        ImageFileHandle.getInstance().deleteFileByTime(getReactApplicationContext().getCacheDir(), 10,
                new Predicate<File>() {
            @Override
            public boolean apply(File file) {
                if(file==null){
                    return false;
                }

                if(file.exists()==false){
                    return false;
                }

                if(file.getName().startsWith("upload-")==false){
                    return false;
                }

                if(file.getName().endsWith(".jpg")==false){
                    return false;
                }

                return true;
            }
        });
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach these methods.
        return "RNXImageUploader";
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Lets this module replace another one registered under the same name.
        return true;
    }

    /**
     * submit wraps each task in a FutureTask, which would keep an escaped exception inside a
     * Future nobody reads. This class catches every Throwable so onCatch can settle the promise.
     * run is final so subclasses cannot skip the catch.
     */
    private abstract class RunnableCatch implements Runnable{

        @Override
        public final void run() {
            try{
                runWithCatch();
            }catch (Throwable e){
                onCatch(e);
            }
        }

        /**
         * The default only logs. Each task here overrides it, calls super first, then rejects its
         * promise with -1100.
         */
        public void onCatch(Throwable e){
            Log.u(TAG,"RunnableCatch",e);
        }

        public abstract void runWithCatch();
    }
}
