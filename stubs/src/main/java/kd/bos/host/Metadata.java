// Stand-in of the host platform's metadata service for running the plug-ins without the platform.
package kd.bos.host;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/** Entities from metadata/entity/<number>.json and forms from metadata/form/<id>.json on the classpath. */
public final class Metadata {

    private static final Map<String, MainEntityType> ENTITIES = new HashMap<>();
    private static final Map<String, JSONObject> FORMS = new HashMap<>();

    private Metadata() {
    }

    public static synchronized MainEntityType entity(String number) {
        MainEntityType type = ENTITIES.get(number);
        if (type == null) {
            JSONObject json = read("metadata/entity/" + number + ".json");
            if (json == null) {
                throw new KDBizException("No entity metadata: " + number);
            }
            String table = json.getString("table");
            type = new MainEntityType(number, table == null ? number : table);
            fill(type, json.getJSONObject("fields"));
            ENTITIES.put(number, type);
        }
        return type;
    }

    public static synchronized JSONObject form(String formId) {
        if (!FORMS.containsKey(formId)) {
            FORMS.put(formId, read("metadata/form/" + formId + ".json"));
        }
        return FORMS.get(formId);
    }

    public static String tableOf(String number) {
        return entity(number).getTable();
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        put(type, "id", "long", null, null);
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object def = fields.get(name);
            JSONObject field = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String kind = def instanceof JSONObject ? field.getString("type") : String.valueOf(def);
            DynamicObjectType rowType = null;
            if ("entry".equals(kind) || "mulref".equals(kind)) {
                rowType = new DynamicObjectType(name);
                if ("entry".equals(kind)) {
                    put(rowType, "seq", "int", null, null);
                    fill(rowType, field.getJSONObject("fields"));
                } else {
                    fill(rowType, null);
                    put(rowType, "fbasedataid", "ref", field.getString("entity"), null);
                }
            }
            type.getProperties().put(name, new DataEntityProperty(name, kind, field.getString("entity"),
                    field.getString("entityField"), rowType, field.get("default")));
        }
    }

    private static void put(DynamicObjectType type, String name, String kind, String entity, DynamicObjectType rowType) {
        type.getProperties().put(name, new DataEntityProperty(name, kind, entity, null, rowType, null));
    }

    private static JSONObject read(String path) {
        InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return JSON.parseObject(scanner.useDelimiter("\\A").next());
        }
    }
}
