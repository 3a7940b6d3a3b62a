package com.talletia.sdk.visitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talletia.sdk.visitor.interfaces.TourConnectedListener;
import com.talletia.sdk.visitor.interfaces.TourDiscoveryUpdateListener;
import com.talletia.sdk.visitor.interfaces.TourReconnectErrorListener;
import com.talletia.sdk.visitor.interfaces.TourReconnectedListener;
import com.talletia.sdk.visitor.interfaces.TourReconnectingListener;
import com.talletia.sdk.visitor.interfaces.TourSlideReceivedListener;
import com.talletia.sdk.visitor.interfaces.TourStoppedListener;
import com.talletia.sdk.visitor.models.AvailableTour;
import com.talletia.sdk.visitor.models.ConnectionConfig;
import com.talletia.sdk.visitor.models.Tour;
import com.talletia.sdk.visitor.models.TourSlide;
import com.talletia.sdk.visitor.models.TourStatistics;
import com.talletia.sdk.visitor.network.Communicator;
import com.talletia.sdk.visitor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visitor SDK to interact with all Live Tours presenter devices in range. 
 * Use the static functions to start tour discovery and connect to a tour presented on specific device.
 */
public class TalleTiaVisitor {

    // Application context, should be set with initialize() before discovering or connecting to tours 
    private static Context appContext;
    
    
    // Listener for tour discovery update, triggered when any new presenter has been discovered on the network
    private static TourDiscoveryUpdateListener discoveryUpdateListener;
    
    // Listener for slide receival, triggered with a new slide data delivered to visitor device
    private static TourSlideReceivedListener slideReceivedListener;
    
    // Listener for connected event, triggered when visitor connected to a specific tour on particular presenter
    private static TourConnectedListener connectedListener;

    // Listener for disconnections, triggered when connection to presenter has been lost and reconnect is in progress
    private static TourReconnectingListener reconnectingListener;
    
    // Listener for reconnections, triggered when reconnection attempt was succesfull
    private static TourReconnectedListener reconnectedListener;
    
    // Listener which triggers if the reconnection attempt was unsuccesfull
    private static TourReconnectErrorListener reconnectErrorListener;

    // Listener for stopped tours, triggered when presentation has ended
    private static TourStoppedListener stoppedListener;



    // Available tours found by the discovery service
    static final ArrayList<AvailableTour> availableTours = new ArrayList<>();

    // Discovered tours map
    static final HashMap<String, AvailableTour> toursByServiceName = new HashMap<>();



    // Tour and slide currently being received
    private static Tour activeTour;
    private static TourSlide currentSlide;

    // Connection variables
    private static Communicator communicator;
    private static boolean connected;

    // Network packages that has to be received for data delivery completed
    private static ArrayList<String> pendingPackages;
    
    // Slides are received after the tour data
    private static boolean receivingSlides;
    
    // Chunk storages of packages still being assembled, by package name
    private static final HashMap<String, DataChunkStorage> pendingChunks = new HashMap<>();

    // Client NSD discovery service
    private static NsdClientService nsdClientService;

    // Broadcast receivers to route internal communication messages to public listeners
    private static final BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        // Each broadcast carries one chunk as JSON with "name", "total", "index" and "chunk"
        // fields; a package is handled only once all of its chunks have arrived, and chunks of
        // different packages may interleave.
        @Override
        public final void onReceive(Context context, Intent intent) {

            // Read intent extra data containing JSON chunk and whole package info
            String jsonChunk = intent.getStringExtra("DataJSONChunk");

            String packageName = "";
            try {
                JSONObject head = new JSONObject(jsonChunk);

                int packageChunks = head.optInt("total", 0);
                packageName = head.optString("name", "");

                // A chunk without a package name cannot be assigned to any storage, so it is
                // ignored.
                if (packageName.isEmpty()) return;
                // Storage is created only by the first chunk of a package that carries a positive
                // total, so that chunk's total fixes the expected count; later chunks reuse the
                // same storage.
                if (packageChunks > 0 && !pendingChunks.containsKey(packageName)) pendingChunks.put(packageName, new DataChunkStorage(packageChunks));

                DataChunkStorage storage = pendingChunks.get(packageName);

                int currentChunkIndex = head.optInt("index", -1);
                String jsonData = head.optString("chunk");

                // A chunk without an index or with an empty payload is not stored, but the
                // completion check below still runs.
                if (currentChunkIndex != -1 && !jsonData.isEmpty()) {
                    storage.addChunk(jsonData, currentChunkIndex);
                }

                // Incomplete packages stay in pendingChunks across broadcasts until their last
                // chunk arrives.
                if (!storage.receivedAll()) {
                    return;
                }
                
                String chunkContent = storage.getContent();

                // If still receiving initial tour data
                if (!receivingSlides) {

                    // The package contains the tour meta data, parse and store it
                    if (packageName.equals("tourData")) {
                        // If parsing throws, the catch below skips both removals, so the package
                        // stays in pendingPackages and its storage stays in pendingChunks.
                        activeTour = Tour.parse(new JSONObject(chunkContent));
                    }

                    // The package contains the tour main image, store locally and keep checking packages
                    else if (packageName.equals("tourImage") && activeTour != null) {
                        byte[] assetData = Base64.decode(chunkContent.getBytes(), Base64.DEFAULT);
                        // File name is the tour id plus ".jpg", e.g. id "42" gives "42.jpg" in the
                        // app's private files directory; MODE_PRIVATE overwrites an existing file
                        // of that name.
                        String assetFileName = activeTour.getId() + ".jpg";
                        try {
                            FileOutputStream outputStream = appContext.openFileOutput(assetFileName, Context.MODE_PRIVATE);
                            outputStream.write(assetData);
                            outputStream.close();
                            activeTour.getMetadata().setAsset(Uri.fromFile(appContext.getFilesDir()) + File.separator + assetFileName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The package was read, remove it from pending list 
                    pendingPackages.remove(packageName);

                    // If all tour packages have been delivered, trigger tour connected listener and send statistics,
                    // now visitor can start receiving slides from the tour
                    if (pendingPackages.isEmpty() && activeTour != null) {
                        
                        notifyConnected();
                        // Statistics need activeTour and the communicator, both set by this point.
                        sendTourStatistics();
                        // Set last, so every later package goes to the slide branch, including a
                        // repeated tourData.
                        receivingSlides = true;
                    }
                }

                // Once all tour packages were received, handle the slides
                else {

                    // The package has a slide as main content, create a new slide object and notify the slide received listener
                    if (packageName.equals("tourSlide")) {
                        // Each new slide replaces the previous one; the listener fires now and
                        // fires again if its image follows.
                        currentSlide = TourSlide.parse(new JSONObject(chunkContent));
                        notifySlideReceived();
                    }

                    // The package has a slide image as main content, store it locally with the current slide for created reference,
                    // and notify the slide received listener
                    else if (packageName.equals("tourSlideImage") && currentSlide != null) {
                        byte[] assetData = Base64.decode(chunkContent.getBytes(), Base64.DEFAULT);
                        String assetFileName = currentSlide.getId() + ".jpg";
                        try {
                            FileOutputStream outputStream = appContext.openFileOutput(assetFileName, Context.MODE_PRIVATE);
                            outputStream.write(assetData);
                            outputStream.close();

                            // Use local file URI as asset for slide
                            currentSlide.setAsset(Uri.fromFile(appContext.getFilesDir()) + File.separator + assetFileName);
                            
                            notifySlideReceived();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                // Removing the finished storage lets the next package with the same name, such as
                // the next slide, start a fresh one.
                pendingChunks.remove(packageName);
                
            }
            catch (JSONException ex) {
                Log.e(TalleTiaVisitor.class.getName(), ex.getLocalizedMessage());
            }
        }

    };

    private static final BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Listeners are notified before disconnect, so activeTour is still available inside
            // onStopped.
            notifyStopped();
            disconnect();
        }

    };

    private static final BroadcastReceiver reconnectingReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            notifyReconnecting();
        }

    };

    private static final BroadcastReceiver reconnectedReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            notifyReconnected();
        }

    };

    private static final BroadcastReceiver reconnectErrorReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            notifyReconnectError();
        }

    };



    /**
     * Connect to specific tour made available by discovery.
     * 
     * @param tour Available tour as data object
     */
    public static void connect(AvailableTour tour) {
        connect(tour, null);
    }

    /**
     * Connect to specific tour made available by discovery with a specific connection configuration.
     * Connecting is done asynchronously and details are delivered over the listeners.
     * 
     * @param tour Available tour as data object
     * @param config Optional connection params object
     */
    public static void connect(AvailableTour tour, ConnectionConfig config) {
        // Requires initialize(); while already connected, further calls are ignored even for a
        // different tour until disconnect().
        if (appContext == null) throw new RuntimeException("Context not set. Please use initialize() to set the context.");

        if (!connected) {
            connected = true;
            communicator = new Communicator(appContext);

            if (config != null) communicator.setConfig(config);

            // Receivers are registered before communicator.connect(), so broadcasts sent once
            // connecting starts find them in place.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, new IntentFilter(Communicator.BROADCAST_RECEIVED_DATA));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(stopReceiver, new IntentFilter("eu.talletia.app.STOP_TOUR"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(reconnectingReceiver, new IntentFilter("eu.talletia.app.RECONNECTING"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(reconnectedReceiver, new IntentFilter("eu.talletia.app.RECONNECTED"));
            LocalBroadcastManager.getInstance(appContext).registerReceiver(reconnectErrorReceiver, new IntentFilter("eu.talletia.app.RECONNECT_ERROR"));

            // The package list is comma separated, e.g. "tourData,tourImage" gives two pending
            // entries; it is copied into an ArrayList because the list from Arrays.asList is fixed
            // size and remove() would throw.
            pendingPackages = new ArrayList<>(Arrays.asList(tour.getPackages().split(",")));

            communicator.connect(tour.getIp());
        }
    }

    /**
     * Disconnect from currently connected tour.
     */
    public static void disconnect() {
        // Does nothing beyond the context check when not connected.
        if (appContext == null) throw new RuntimeException("Context not set. Please use initialize() to set the context.");

        if (connected) {
            if (communicator != null) {
                communicator.disconnect();
                communicator = null;
            }

            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(stopReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(reconnectingReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(reconnectedReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(reconnectErrorReceiver);

            activeTour = null;

            if (pendingPackages != null) {
                pendingPackages.clear();
                pendingPackages = null;
            }

            // Partial packages and the slide flag are reset so the next connection begins again
            // with tour data.
            pendingChunks.clear();
            receivingSlides = false;
            connected = false;
        }
    }

    /**
     * Returns currently active tour object, created when tour data was received after connecting
     * 
     * @return Active tour object or null if tour isn't set
     */
    public static Tour getActiveTour() {
        return activeTour;
    }

    /**
     * Returns list of available tours currently detected through discovery service.
     * Tours in this list can be connected to with connect().
     * 
     * @return List of discovered tours as data object
     */
    public static List<AvailableTour> getAvailableTours() {
        // Returns the shared list itself; startTourDiscovery and stopTourDiscovery clear it.
        return availableTours;
    }

    /**
     * Sends device statistics for the current tour to its host.
     */
    static void sendTourStatistics() {
        TourStatistics tourStatistics = new TourStatistics();
        // Called only after activeTour is set and while the communicator exists.
        tourStatistics.setTourId(activeTour.getId());
        tourStatistics.setDeviceId(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        tourStatistics.setDeviceType("A");
        tourStatistics.setDeviceModel(Build.MODEL);
        tourStatistics.setDeviceManufacturer(Build.MANUFACTURER);
        tourStatistics.setOsVersion(Build.VERSION.RELEASE);
        tourStatistics.setAppVersion(Utils.getVersionString(appContext));
        tourStatistics.setPreferredLanguage(Locale.getDefault().toString());
        tourStatistics.setDisplaySize(Utils.getDisplaySizeString(appContext));
        // Start is whole seconds since the epoch, e.g. 1700000000123 ms gives 1700000000.
        tourStatistics.setStart((int) (new Date().getTime() / 1000));
        // Id joins device id and start time, e.g. "abc123-1700000000".
        tourStatistics.setId(tourStatistics.getDeviceId() + "-" + tourStatistics.getStart());

        communicator.sendStatistics(tourStatistics);
    }

    /**
     * Initialize SDK with application context.
     * 
     * @param context Context used to obtain the application context
     */
    public static void initialize(Context context) {
        // The application context is stored so the static field does not hold on to an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Start discovering all available presenters within reach, results will be shown in discoveryUpdateListener
     * and stored in the availableTours list.
     */
    public static void startTourDiscovery() {
        if (appContext == null) throw new RuntimeException("Context not set. Please use initialize() to set the context.");
        
        // Each call starts from an empty list and creates a new client service with a new
        // registrar.
        availableTours.clear();
        
        nsdClientService = NsdService.getClientService(appContext);
        nsdClientService.setClientListener(new NsdDeviceRegistrar());
        nsdClientService.startListening();
    }

    /**
     * Stop discovering available presenters and remove all the currently available tours lists.
     */
    public static void stopTourDiscovery() {
        if (appContext == null) throw new RuntimeException("Context not set. Please use initialize() to set the context.");
        
        // The discovery listener is cleared here and must be set again before the next discovery.
        discoveryUpdateListener = null;
        
        if (nsdClientService != null) {

            // stopListening is called only while the service is still listening.
            if (nsdClientService.isListening()) {
                nsdClientService.stopListening();
            }
            
            nsdClientService.removeClientListener();
            nsdClientService = null;
        }
        
        availableTours.clear();
        toursByServiceName.clear();
    }


    
    /**
     * Each notify helper does nothing while its listener is null.
     */
    static void notifyConnected() {
        if (connectedListener != null) connectedListener.onConnected(activeTour);
    }

    static void notifySlideReceived() {
        if (slideReceivedListener != null) slideReceivedListener.onReceived(currentSlide);
    }

    static void notifyStopped() {
        if (stoppedListener != null) stoppedListener.onStopped();
    }

    static void notifyToursUpdated() {
        if (discoveryUpdateListener != null) discoveryUpdateListener.onUpdate();
    }

    static void notifyReconnecting() {
        if (reconnectingListener != null) reconnectingListener.onReconnecting();
    }

    static void notifyReconnected() {
        if (reconnectedListener != null) reconnectedListener.onReconnected();
    }

    static void notifyReconnectError() {
        if (reconnectErrorListener != null) reconnectErrorListener.onReconnectError();
    }

    /**
     * Set visitor listener for slide data
     * 
     * @param listener Instance of listener
     */
    public static void setOnTourSlideReceivedListener(TourSlideReceivedListener listener) { slideReceivedListener = listener; }
    
    /**
     * Set visitor listener for when visitor connected to a tour and received its data
     * 
     * @param listener Instance of listener
     */
    public static void setOnTourConnectedListener(TourConnectedListener listener) { connectedListener = listener; }

    /**
     * Set visitor listener for when the tour has stopped
     * 
     * @param listener Instance of listener
     */
    public static void setOnTourStoppedListener(TourStoppedListener listener) { stoppedListener = listener; }

    /**
     * Set visitor listener for when new discoveries are made or old ones lost
     * 
     * @param listener Instance of listener
     */
    public static void setOnTourDiscoveryUpdateListener(TourDiscoveryUpdateListener listener) { discoveryUpdateListener = listener; }

    /**
     * Set visitor listener for when the connection to the presenter was lost and a reconnect is in progress
     * 
     * @param listener Instance of listener
     */
    public static void setOnTourReconnectingListener(TourReconnectingListener listener) { reconnectingListener = listener; }

    /**
     * Set visitor listener for when the reconnection attempt was successful
     * 
     * @param listener Instance of listener
     */
    public static void setOnTourReconnectedListener(TourReconnectedListener listener) { reconnectedListener = listener; }

    /**
     * Set visitor listener for when the reconnection attempt was unsuccessful
     * 
     * @param listener Instance of listener
     */
    public static void setOnTourReconnectErrorListener(TourReconnectErrorListener listener) { reconnectErrorListener = listener; }
}
