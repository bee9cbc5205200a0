package com.pritavex.sdk.framework.extended;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * TutelaSDKConfig allows you to keep init configuration for the TutelaSDK in a single object.
 */
public class TutelaSDKConfig {
    //////////////
    // Statics //
    ////////////
    private static final String DEFAULT_REFERRER = "thecrowd";

    ///////////////
    // Constants //
    /////////////
    private final boolean background;
    /**
     * Every field is final and only getters are exposed, so a built config does not change. Bitmap
     * and PendingIntent references are kept as passed, not copied.
     */
    private final boolean backgroundService;
    private final Bitmap  largeBitmap;
    private final PendingIntent launchIntent;
    private final CharSequence  ticker;
    private final CharSequence  text;
    private final CharSequence  title;
    private final boolean foreground;
    private final boolean foregroundService;
    /**
     * Holds -1 when the builder's smallIcon() was never called.
     */
    private final int         smallIcon;
    /**
     * Holds DEFAULT_REFERRER unless the builder was given another value, which may be null.
     */
    private final String      referrer;

    //////////////////
    // Constructors //
    ////////////////

    TutelaSDKConfig(final String referrer, final boolean foreground, final boolean background, final boolean foregroundService, final boolean backgroundService, final int smallIcon, final Bitmap largeBitmap, final CharSequence title, final CharSequence ticker, final CharSequence text, final PendingIntent launchIntent){
        // Values are stored as given with no checks. When built through ConfigBuilder, exactly one
        // of the four mode flags is true.
        this.referrer          = referrer;
        this.foreground        = foreground;
        this.background        = background;
        this.foregroundService = foregroundService;
        this.backgroundService = backgroundService;
        this.smallIcon         = smallIcon;
        this.largeBitmap       = largeBitmap;
        this.title             = title;
        this.ticker            = ticker;
        this.text              = text;
        this.launchIntent      = launchIntent;
    }

    //////////////
    // Methods //
    ////////////

    /**
     * @return new builder instance for the TutelaSDKConfig
     */
    public static ConfigBuilder builder(){
        // Each call returns a new builder with the defaults, so separate configs never share
        // builder state.
        return new ConfigBuilder();
    }

    /**
     * large icon displayed in notification
     */
    public Bitmap getLargeBitmap(){
        return this.largeBitmap;
    }

    /**
     * intent handling for when notification clicked
     */
    public PendingIntent getLaunchIntent(){
        return this.launchIntent;
    }

    /**
     * referrer value passed to framework. defaults to "thecrowd"
     */
    public String getReferrer(){
        return this.referrer;
    }

    /**
     * resource id for the "small icon" on the notification
     */
    public int getSmallIcon(){
        return this.smallIcon;
    }

    /**
     * description text displayed in notification
     */
    public CharSequence getText(){
        return this.text;
    }

    /**
     * display text in notification
     */
    public CharSequence getTicker(){
        return this.ticker;
    }

    /**
     * title text in notification
     */
    public CharSequence getTitle(){
        return this.title;
    }

    /**
     * if config represents a background configuration
     */
    public boolean isBackground(){
        return this.background;
    }

    /**
     * if config represents a background service configuration
     */
    public boolean isBackgroundService(){
        return this.backgroundService;
    }

    /**
     * if config represents a foreground configuration
     */
    public boolean isForeground(){
        return this.foreground;
    }

    /**
     * if config represents a foreground service configuration
     */
    public boolean isForegroundService(){
        return this.foregroundService;
    }

    ///////////////////////////
    // Declared Inner Types //
    /////////////////////////
    public enum TutelaSDKInitMode{
        /**
         * initMode() maps each constant to exactly one of the four boolean flags. A null mode maps
         * to BACKGROUND_SERVICE.
         */
        BACKGROUND,
        FOREGROUND,
        BACKGROUND_SERVICE,
        FOREGROUND_SERVICE
    }

    ///////////////////////////
    // Inner Type: Builder //
    /////////////////////////
    public static class ConfigBuilder{
        ////////////
        // Fields //
        //////////
        private boolean background;
        /**
         * Only the constructor defaults and initMode() set the four mode flags. Because no setter
         * changes a single flag, the flags stay mutually exclusive.
         */
        private boolean backgroundService;
        private Bitmap  largeBitmap;
        private PendingIntent launchIntent;
        private CharSequence  ticker;
        private CharSequence  text;
        private CharSequence  title;
        private boolean foreground;
        private boolean foregroundService;
        private int         smallIcon;
        private String      referrer;

        /**
         * constructor setting the default values; background service mode by default.
         */
        public ConfigBuilder(){
            // The default state is background service mode, referrer "thecrowd", no notification
            // title, ticker, text, large bitmap or launch intent, and small icon -1.
            this.referrer          = DEFAULT_REFERRER;
            this.foreground        = false;
            this.background        = false;
            this.foregroundService = false;
            this.backgroundService = true;
            this.smallIcon         = -1;
            this.largeBitmap       = null;
            this.title             = null;
            this.ticker            = null;
            this.text              = null;
            this.launchIntent      = null;
        }

        ////////////////////
        // Public Methods //
        //////////////////

        /**
         * @return new TutelaSDKConfig object with the parameters set into the builder object.
         */
        public TutelaSDKConfig build(){
            // This reads the current builder values. The builder stays usable, and later setter
            // calls do not change configs already built.
            return new TutelaSDKConfig(this.referrer, this.foreground, this.background, this.foregroundService, this.backgroundService, this.smallIcon, this.largeBitmap, this.title, this.ticker, this.text, this.launchIntent);
        }

        /**
         * Sets the init values on the builder from a single init mode.
         * this.background = mode == TutelaSDKInitMode.BACKGROUND
         * this.foreground = mode == TutelaSDKInitMode.FOREGROUND
         * this.backgroundService = mode == null || mode == TutelaSDKInitMode.BACKGROUND_SERVICE
         * this.foregroundService = mode == TutelaSDKInitMode.FOREGROUND_SERVICE
         *
         * @param mode init mode.
         */
        public ConfigBuilder initMode(TutelaSDKInitMode mode){
            // All four flags are cleared first, so exactly one is true when the switch finishes,
            // whatever an earlier call set.
            this.foreground        = false;
            this.background        = false;
            this.foregroundService = false;
            this.backgroundService = false;
            // A null mode falls back to the same mode the constructor selects by default.
            if(null == mode){
                mode = TutelaSDKInitMode.BACKGROUND_SERVICE;
            }
            switch(mode){
                case BACKGROUND:
                    this.background = true;
                    break;
                case FOREGROUND:
                    this.foreground = true;
                    break;
                case FOREGROUND_SERVICE:
                    this.foregroundService = true;
                    break;
                case BACKGROUND_SERVICE:
                // No current constant reaches default. It sends any value not listed above to
                // background service mode.
                default:
                    this.backgroundService = true;
                    break;
            }
            return this;
        }

        /**
         * Sets this.largeBitmap.
         *
         * @param largeBitmap this.largeBitmap.
         *
         * @return Reference to ConfigBuilder for fluent style dot call / method chaining.
         */
        public ConfigBuilder largeBitmap(Bitmap largeBitmap){
            this.largeBitmap = largeBitmap;
            return this;
        }

        /**
         * Sets this.launchIntent.
         *
         * @param launchIntent this.launchIntent.
         *
         * @return Reference to ConfigBuilder for fluent style dot call / method chaining.
         */
        public ConfigBuilder launchIntent(PendingIntent launchIntent){
            this.launchIntent = launchIntent;
            return this;
        }

        /**
         * Sets this.referrer.
         *
         * @param referrer this.referrer.
         *
         * @return Reference to ConfigBuilder for fluent style dot call / method chaining.
         */
        public ConfigBuilder referrer(String referrer){
            // Passing null replaces the default referrer, and build() does not restore it.
            this.referrer = referrer;
            return this;
        }

        /**
         * Sets this.smallIcon.
         *
         * @param smallIcon this.smallIcon.
         *
         * @return Reference to ConfigBuilder for fluent style dot call / method chaining.
         */
        public ConfigBuilder smallIcon(int smallIcon){
            // The value is stored unchecked. It stays -1 if this method is never called.
            this.smallIcon = smallIcon;
            return this;
        }

        /**
         * Sets this.text.
         *
         * @param text this.text.
         *
         * @return Reference to ConfigBuilder for fluent style dot call / method chaining.
         */
        public ConfigBuilder text(CharSequence text){
            this.text = text;
            return this;
        }

        /**
         * Sets this.ticker.
         *
         * @param ticker this.ticker.
         *
         * @return Reference to ConfigBuilder for fluent style dot call / method chaining.
         */
        public ConfigBuilder ticker(CharSequence ticker){
            this.ticker = ticker;
            return this;
        }

        /**
         * Sets this.title.
         *
         * @param title this.title.
         *
         * @return Reference to ConfigBuilder for fluent style dot call / method chaining.
         */
        public ConfigBuilder title(CharSequence title){
            this.title = title;
            return this;
        }
    }
}
