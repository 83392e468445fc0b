// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
// The stand-in core's reading of a configuration: what it checks and what it takes from it.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CoreConfig {
    static final String[] LEVELS = {"panic", "fatal", "error", "warn", "info", "debug", "trace"};

    final JSONObject json;
    final int level;
    final boolean logDisabled;
    final JSONObject tun;
    /** Every outbound by tag, in config order. */
    final Map<String, JSONObject> outbounds = new LinkedHashMap<>();
    /** The clash modes: the default mode first, then each mode a rule names. */
    final List<String> modes = new ArrayList<>();
    final boolean localDns, autoDetectInterface, needWifi, packageRules;

    private CoreConfig(JSONObject json) throws Exception {
        this.json = json;
        JSONObject log = object(json, "log");
        String name = log.optString("level", "info").toLowerCase(Locale.ROOT);
        int found = List.of(LEVELS).indexOf(name.equals("warning") ? "warn" : name);
        if (found < 0) throw new Exception("log: unknown level \"" + name + "\"");
        level = found;
        logDisabled = log.optBoolean("disabled");

        JSONObject tunFound = null;
        JSONArray inbounds = array(json, "inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = entry(inbounds, i, "inbounds");
            if ("tun".equals(inbound.optString("type")) && tunFound == null) tunFound = inbound;
        }
        tun = tunFound;
        if (tun != null) for (String key : new String[] {"address", "inet4_address", "inet6_address", "route_address", "route_exclude_address"}) {
            for (String prefix : strings(tun, key)) Tun.prefix(prefix);
        }

        JSONArray list = array(json, "outbounds");
        for (int i = 0; i < list.length(); i++) {
            JSONObject outbound = entry(list, i, "outbounds");
            String tag = outbound.optString("tag", outbound.optString("type"));
            if (tag.isEmpty()) throw new Exception("outbounds[" + i + "]: missing type");
            if (outbounds.put(tag, outbound) != null) throw new Exception("outbounds: duplicate tag \"" + tag + "\"");
        }
        for (Map.Entry<String, JSONObject> entry : outbounds.entrySet()) {
            if (!isGroup(entry.getValue())) continue;
            List<String> members = strings(entry.getValue(), "outbounds");
            if (members.isEmpty()) throw new Exception("outbound/" + entry.getValue().optString("type") + "[" + entry.getKey() + "]: missing outbounds");
            for (String member : members) {
                if (!outbounds.containsKey(member)) throw new Exception("outbound/" + entry.getValue().optString("type") + "[" + entry.getKey() + "]: outbound not found: " + member);
            }
            String preferred = entry.getValue().optString("default");
            if (!preferred.isEmpty() && !members.contains(preferred)) throw new Exception("outbound/selector[" + entry.getKey() + "]: default outbound not found: " + preferred);
        }

        JSONObject route = object(json, "route");
        JSONObject dns = object(json, "dns");
        modes.add(object(object(json, "experimental"), "clash_api").optString("default_mode", "Rule"));
        boolean wifi = false, packages = false;
        for (JSONArray rules : new JSONArray[] {array(route, "rules"), array(dns, "rules")}) {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = entry(rules, i, "rules");
                String mode = rule.optString("clash_mode");
                if (!mode.isEmpty() && mode(mode) == null) modes.add(mode);
                wifi |= rule.has("wifi_ssid") || rule.has("wifi_bssid");
                packages |= rule.has("package_name");
            }
        }
        needWifi = wifi;
        packageRules = packages;
        autoDetectInterface = route.optBoolean("auto_detect_interface");
        boolean local = false;
        JSONArray servers = array(dns, "servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = entry(servers, i, "dns.servers");
            local |= "local".equals(server.optString("address")) || "local".equals(server.optString("type"));
        }
        localDns = local;
    }

    static CoreConfig parse(String config) throws Exception {
        Object parsed;
        try {
            parsed = new JSONTokener(config == null ? "" : config).nextValue();
        } catch (JSONException e) {
            throw new Exception("invalid configuration: " + e.getMessage(), e);
        }
        if (!(parsed instanceof JSONObject)) throw new Exception("invalid configuration: not a JSON object");
        return new CoreConfig((JSONObject) parsed);
    }

    static boolean isGroup(JSONObject outbound) {
        String type = outbound.optString("type");
        return type.equals("selector") || type.equals("urltest");
    }

    /** The spelling the config gives a mode, matched without regard to case; null if it names none. */
    String mode(String name) {
        for (String mode : modes) if (mode.equalsIgnoreCase(name)) return mode;
        return null;
    }

    /** The URL a group's test fetches: its own url, else the first url an outbound names. */
    String testUrl(String group) {
        // Falling back to another outbound's url, and to null when no outbound has one, is this
        // stub's own rule; a sing-box urltest group whose url is empty uses the core's built-in
        // default test URL instead.
        String own = outbounds.get(group).optString("url");
        if (!own.isEmpty()) return own;
        for (JSONObject outbound : outbounds.values()) if (!outbound.optString("url").isEmpty()) return outbound.optString("url");
        return null;
    }

    static JSONObject object(JSONObject parent, String key) throws Exception {
        Object value = parent.opt(key);
        if (value == null) return new JSONObject();
        if (!(value instanceof JSONObject)) throw new Exception(key + ": expected an object");
        return (JSONObject) value;
    }

    static JSONArray array(JSONObject parent, String key) throws Exception {
        Object value = parent.opt(key);
        if (value == null) return new JSONArray();
        if (!(value instanceof JSONArray)) throw new Exception(key + ": expected a list");
        return (JSONArray) value;
    }

    private static JSONObject entry(JSONArray array, int i, String name) throws Exception {
        if (!(array.opt(i) instanceof JSONObject)) throw new Exception(name + "[" + i + "]: expected an object");
        return array.optJSONObject(i);
    }

    /** A list of strings, where a single string also counts as a list of one. */
    static List<String> strings(JSONObject parent, String key) throws Exception {
        List<String> out = new ArrayList<>();
        Object value = parent.opt(key);
        if (value instanceof String) out.add((String) value);
        else if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) out.add(((JSONArray) value).getString(i));
        else if (value != null) throw new Exception(key + ": expected a string or a list");
        return out;
    }
}
