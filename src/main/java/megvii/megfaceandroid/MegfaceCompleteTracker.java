/*
 * Runs face tracking on a background thread. Callers queue camera frames with track, and a worker
 * takes them one at a time and passes each through resizeHalfRotated. It then runs the native
 * tracker, fills every found face with its pose and any requested attributes, and posts the list
 * to the listener on the main thread. The native tracker, pose handle and attribute handles are
 * created in the constructor, used only by the worker and released when it ends. Call start once
 * before frames are consumed, and call close to stop the worker.
 */
package megvii.megfaceandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import megvii.megfaceandroid.MegfaceAttribute.MegfaceAttributeType;
import megvii.megfaceandroid.types.CameraImage;
import megvii.megfaceandroid.types.FacePose;
import megvii.megfaceandroid.util.MegfaceUtil;

/**
 * face tracker, which contains track and attribute
 * 
 */
public class MegfaceCompleteTracker {
	protected static final String DEBUG_TAG = "MegfaceCompleteTracker";

	/**
	 * Native tracker handle from MegfaceTracker.initTracker; it is freed in releaseTracker.
	 */
	private long tracker;
	/**
	 * Extra attributes keyed by type. Each type has one handle, reused for every face, whose
	 * result is copied into each face's own map.
	 */
	private HashMap<MegfaceAttributeType, MegfaceAttribute> attributes;
	/**
	 * Created whether or not POSE is requested, so every tracked face gets a FacePose.
	 */
	private MegfaceAttributePose poseHandle;
	private MegfaceTrackerListener trackerListener;
	private Handler mHandler;
	private TrackThread trackThread;
	/**
	 * Bounded frame queue between the camera callback and the worker. Its capacity is bufferSize,
	 * which must be positive or ArrayBlockingQueue throws IllegalArgumentException.
	 */
	private BlockingQueue<CameraImage> buffer;
	
	static {
		System.loadLibrary("megface-android");
	}

	/**
	 * Form with no extra attributes; faces still receive a pose.
	 */
	public MegfaceCompleteTracker(Context context, String modelFileName, MegfaceTrackerListener listener, int bufferSize) throws MegfaceException {
		this(context, modelFileName, listener, bufferSize, new ArrayList<MegfaceAttributeType>());
	}
	/**
	 * constructor for the tracker
	 *
	 * @param context
	 *            Android context
	 * @param modelFileName
	 *            tracker model file name
	 */
	public MegfaceCompleteTracker(Context context, String modelFileName, MegfaceTrackerListener listener, int bufferSize,
								  List<MegfaceAttributeType> metrics) throws MegfaceException{
		MegfaceModel model = MegfaceModel.initModel(context.getAssets(), modelFileName);
		if (model == null) {
			throw new MegfaceException("init model failed!");
		}
		// The tracker handle is created from the model address before the model is released.
		tracker = MegfaceTracker.initTracker(model.modelAddr, 0);
		model.release();
		
		poseHandle = new MegfaceAttributePose();
		if(!poseHandle.init(context)){
			throw new MegfaceException("init attribute pose failed");
		}
		attributes = new HashMap<MegfaceAttributeType, MegfaceAttribute>();
		// A type listed twice replaces its earlier handle in the map, so each type appears once.
		for(MegfaceAttributeType metric : metrics){
			MegfaceAttribute attribute = initAttributeHandle(context, metric);
			attributes.put(metric, attribute);
		}
		
		trackerListener = listener;
		buffer = new ArrayBlockingQueue<CameraImage>(bufferSize);
		// A Handler on the main looper makes onDetect run on the main thread rather than the
		// worker.
		mHandler = new Handler(Looper.getMainLooper());
		trackThread = new TrackThread();
	}

	/**
	 * Builds and initializes one attribute handle. Model-based types throw MegfaceException when
	 * init fails. BRIGHTNESS and MONO ignore init's result, which is always true for them.
	 */
	private MegfaceAttribute initAttributeHandle(Context context, MegfaceAttributeType metric) throws MegfaceException{
		MegfaceAttribute attribute;
		switch (metric) {
			case QUALITY:
				attribute = new MegfaceAttributeQuality();
				if (!attribute.init(context)) {
					throw new MegfaceException("init quality failed");
				}
				break;
			case EYESTATUS:
				attribute = new MegfaceAttributeEyeStatus();
				if (!attribute.init(context)) {
					throw new MegfaceException("init eye status failed");
				}
				break;
			case POSE:
				attribute = new MegfaceAttributePose();
				if (!attribute.init(context)) {
					throw new MegfaceException("init pose failed");
				}
				break;
			case BRIGHTNESS:
				attribute = new MegfaceAttributeBrightness();
				attribute.init(context);
				break;
			case MONO:
				attribute = new MegfaceAttributeMono();
				attribute.init(context);
				break;
			default:
				throw new MegfaceException("Unsupported attribute");
		}
		return attribute;
	}

	/**
	 * start the track thread
	 */
	public void start() {
		// A Thread can be started only once; a second call throws IllegalThreadStateException.
		trackThread.start();
	}

	/**
	 * pass one image to the tracker using camera callback;
	 * @param image
	 * @return whether offer image to buffer successfully or not
     */
	public boolean track(CameraImage image){
		// Non-blocking: when the queue is full, this returns false and the frame is dropped, so
		// the caller never waits.
		return buffer.offer(image);
	}

	/**
	 * whether the buffer can accept more images
     */
	public boolean canOffer() {
		return buffer.remainingCapacity() > 0;
	}

	/**
	 * stop the tracker
	 */
	public void close(){
		// Sets the worker's flag and interrupts it. A blocked take then throws
		// InterruptedException, while a worker busy with a frame stops after it. Either way,
		// releaseTracker runs.
		trackThread.interrupt();
	}

	static native MegfaceFace[] track(long tracker, byte[] image, int imageWidth, int imageHeight);

	/**
	 * callback for tracker
	 *
	 */
	public interface MegfaceTrackerListener {
		/**
		 * The callback interface after one capture frame is tracked
		 *
		 * @param trackRes
		 *            the faces found in the capture frame.
		 * @param finalImage
		 *            the image the faces were tracked on.
		 * @param originImage
		 *            the image as it was passed to the tracker.
		 */
		void onDetect(List<MegfaceFace> trackRes, CameraImage finalImage, CameraImage originImage);
	}
	
	private class TrackThread extends Thread{
		private boolean interruptFlag = false;

		public TrackThread(){

		}

		public void run(){
			try {
				while(!interruptFlag) {
					// Blocks until a frame arrives; an interrupt normally lands here.
					final CameraImage originImage = buffer.take();
					final CameraImage finalImage = MegfaceUtil.resizeHalfRotated(originImage);
					MegfaceFace[] faces = MegfaceCompleteTracker.track(tracker, finalImage.data, finalImage.width, finalImage.height);
					final ArrayList<MegfaceFace> tracks = new ArrayList<>();
					if (faces != null && faces.length>0)
					{
						for(int i=0; i<faces.length; i++)
						{
							// Faces point at the processed frame, since that is the image the
							// tracker ran on.
							faces[i].image = finalImage;
							tracks.add(faces[i]);
							// retrieve pose attribute
							poseHandle.retrieveAttribute(faces[i], finalImage);
							// poseHandle's fields are overwritten for each face, so they are read
							// into a new FacePose right away.
							FacePose pose = new FacePose(poseHandle.roll, poseHandle.pitch, poseHandle.yaw);
							faces[i].pose = pose;

							// retrieve attributes other than pose
							if( attributes != null ){
								Iterator<Map.Entry<MegfaceAttributeType, MegfaceAttribute>> iter = attributes.entrySet().iterator();
								while(iter.hasNext()){
									Map.Entry<MegfaceAttributeType, MegfaceAttribute> entry = iter.next();
									MegfaceAttributeType metric = entry.getKey();
									MegfaceAttribute attribute = entry.getValue();
									attribute.retrieveAttribute(faces[i], finalImage);
									// The same handle serves the next face, so its current result
									// is copied before being stored in this face's map.
									MegfaceAttribute data = attribute.copyAttribute();
									faces[i].attributes.put(metric, data);
								}
							}
						}
					}
					// Posted even when no face is found, so the listener gets one call per frame,
					// possibly with an empty list.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							trackerListener.onDetect(tracks, finalImage, originImage);
						}
					});
				}
				releaseTracker();
			}
			catch (InterruptedException e) {
				releaseTracker();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void interrupt(){
			interruptFlag = true;
			super.interrupt();
		}

		/**
		 * Frees the pose handle, every extra attribute handle and then the native tracker. It runs
		 * on the worker itself, so it never overlaps a frame being processed.
		 */
		private void releaseTracker(){
			poseHandle.release();
			if(attributes != null){
				Iterator<MegfaceAttribute> iter = attributes.values().iterator();
				while(iter.hasNext()){
					MegfaceAttribute attribute = iter.next();
					attribute.release();
				}
			}
			MegfaceTracker.releaseTracker(tracker);
		}

		private class FaceInfo{
			public MegfaceFace face;
			public int count;
		}
	}
}
