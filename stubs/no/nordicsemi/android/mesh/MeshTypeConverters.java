// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the column
// converters that the tree's DAOs call, as JSON through Gson.
package no.nordicsemi.android.mesh;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MeshTypeConverters {
    private static final Gson GSON = new Gson();

    public static String ivIndexToJson(IvIndex ivIndex) {
        return ivIndex == null ? null : GSON.toJson(ivIndex);
    }

    public static IvIndex fromJsonToIvIndex(String json) {
        return json == null ? null : GSON.fromJson(json, IvIndex.class);
    }

    public static String networkExclusionsToJson(Map<Integer, List<Integer>> exclusions) {
        return exclusions == null ? null : GSON.toJson(exclusions);
    }

    public static Map<Integer, List<Integer>> fromJsonToNetworkExclusions(String json) {
        return json == null ? null : GSON.fromJson(json, new TypeToken<Map<Integer, List<Integer>>>() {}.getType());
    }

    public String uuidToJson(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    public UUID fromJsonToUuid(String json) {
        return json == null ? null : UUID.fromString(json);
    }
}
