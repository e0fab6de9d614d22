package tv.danmaku.ijk.media.d;

public final class R {
    public static final class string {
        /**
         * A compile-time constant, so using classes copy this value in; changing it means
         * recompiling them.
         */
        public static final int ijkplayer_dummy = 0x7f0d003e;
    }
}
