// Stand-in for Facebook Audience Network (not served): any ad object (banner view or interstitial).
package com.facebook.ads;

public interface Ad {

    /** What loadAd is given: the listener of the load, as buildLoadAdConfig() builds it. */
    final class LoadConfig<L extends AdListener> {
        final L listener;

        private LoadConfig(L listener) {
            this.listener = listener;
        }

        public static final class Builder<L extends AdListener> {
            private L listener;

            public Builder<L> withAdListener(L listener) {
                this.listener = listener;
                return this;
            }

            public LoadConfig<L> build() {
                return new LoadConfig<>(listener);
            }
        }
    }
}
