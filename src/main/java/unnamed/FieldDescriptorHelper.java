/*
 * Static helpers for building Firebase encoder field descriptors that each carry one int property.
 * The three variants differ only in which ML Kit property builder wraps the value. The class also
 * has a Play Core command sender, a two-entry map filler and a prefix-plus-index string builder.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_common.zzbe;
import com.google.android.gms.internal.mlkit_vision_barcode.zzdf;
import com.google.android.gms.internal.mlkit_vision_common.zzad;
import com.google.android.play.core.internal.zzag;
import com.google.android.play.core.tasks.zzi;
import com.google.firebase.encoders.FieldDescriptor;

import java.util.HashMap;

public final class FieldDescriptorHelper {
    /**
     * The method name and arguments are forwarded to the client, then a newly constructed zzi is
     * returned; it is built without any reference to the call.
     */
    public static zzi sendCommand(zzag client, String method, Object[] args) {
        client.zzd(method, args);
        return new zzi();
    }

    /**
     * The value is set on a fresh builder, and the property it produces is attached to the given
     * descriptor builder, which is then built.
     */
    public static FieldDescriptor withIntProperty(int value, FieldDescriptor.Builder builder) {
        zzad propertyBuilder = new zzad();
        propertyBuilder.zza(value);
        return builder.withProperty(propertyBuilder.zzb()).build();
    }

    /**
     * Stores value under key and value2 under intKey; when the two keys are equal, the second put
     * replaces the first. Returns the boxed intKey, e.g. intKey 3 gives Integer 3.
     */
    public static Integer putIntKeyedPair(HashMap map, Integer key, String value, int intKey, String value2) {
        map.put(key, value);
        Integer boxed = intKey;
        map.put(boxed, value2);
        return boxed;
    }

    /**
     * capacity only presizes the builder and does not limit the result, e.g. prefix "row" with
     * index 7 gives "row7".
     */
    public static String concatWithIndex(int capacity, String prefix, int index) {
        return new StringBuilder(capacity).append(prefix).append(index).toString();
    }

    public static FieldDescriptor withSecondIntProperty(int value, FieldDescriptor.Builder builder) {
        zzbe propertyBuilder = new zzbe();
        propertyBuilder.zza(value);
        return builder.withProperty(propertyBuilder.zzb()).build();
    }

    public static FieldDescriptor withThirdIntProperty(int value, FieldDescriptor.Builder builder) {
        zzdf propertyBuilder = new zzdf();
        propertyBuilder.zza(value);
        return builder.withProperty(propertyBuilder.zzb()).build();
    }
}
