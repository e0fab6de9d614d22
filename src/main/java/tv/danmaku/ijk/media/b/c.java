package tv.danmaku.ijk.media.b;

// == dummy resources ==
public final class c {
    public static final class a {
        /**
         * A compile-time constant, so using classes copy this value in; changing it means
         * recompiling them.
         */
        public static final int ijkplayer_dummy = 0x7f0d003e;
    }
}
