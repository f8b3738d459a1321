// Stand-in for Google Mobile Ads (not served): the targeting of one ad request (network extras and
// location). The stand-in ads fill without reading it; it shows in their logs.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdRequest {
    private final Map<String, Bundle> networkExtras;
    private final Location location;

    private AdRequest(Builder builder) {
        networkExtras = new LinkedHashMap<>(builder.networkExtras);
        location = builder.location;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AdRequest{");
        for (Map.Entry<String, Bundle> e : networkExtras.entrySet()) {
            sb.append(e.getKey()).append('=');
            for (String key : e.getValue().keySet()) {
                sb.append(key).append(':').append(e.getValue().get(key)).append(' ');
            }
        }
        if (location != null) {
            sb.append("location=").append(location.getLatitude()).append(',').append(location.getLongitude());
        }
        return sb.append('}').toString();
    }

    public static final class Builder {
        private final Map<String, Bundle> networkExtras = new LinkedHashMap<>();
        private Location location;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            // Extras are keyed by the adapter's simple name in this stub, so two adapters with the
            // same simple name replace each other's bundle, while Google Mobile Ads keeps them
            // apart by adapter class.
            networkExtras.put(adapterClass.getSimpleName(), extras);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
