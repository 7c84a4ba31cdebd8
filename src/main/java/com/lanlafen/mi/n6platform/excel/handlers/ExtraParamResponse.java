/*
 * Holds fixed namespace lookup data as public static fields: two lists of namespace names and a
 * map from namespace name to an entity type name, filled once when the class is initialised.
 * Callers read the fields directly.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtraParamResponse {
        /**
         * Built with List.of, so these lists are immutable and adding to them throws
         * UnsupportedOperationException; they are declared as raw List, so elements come back as
         * Object.
         */
        public static List live_namespaces = List.of("csbpi", "cdslp", "cilp", "iboxxlive", "parsingm", "parsing", "mllp", "crypto", "fbtds", "msrb", "sqx", "redpairs", "redent", "redidx", "redc", "redi");
        public static List no_cbu_namespaces = List.of("cdspd", "cdssc", "cipd", "citpd", "csbpd", "csbsc", "fiindices", "fvpd", "mbpd", "mmpd", "pmi", "spindices", "sppd", "sprd");

        /**
         * A plain HashMap, so unlike the lists any code can change it; lookups are exact and
         * case-sensitive on lower-case keys. Several namespaces share an entity name, for example
         * redc and redi both map to AnnaIsin.
         */
        public static Map<String,String> default_entity_map = new HashMap<>();

        static{
                default_entity_map.put("brd", "Instrument");
                default_entity_map.put("cdslp", "Curve");
                default_entity_map.put("cdspd", "Curve");
                default_entity_map.put("cilp", "Curve");
                default_entity_map.put("cipd", "Curve");
                default_entity_map.put("csbic", "Curve");
                default_entity_map.put("fiindices", "Index");
                default_entity_map.put("parsing", "Quote");
                default_entity_map.put("sprd", "Instrument");
                default_entity_map.put("pmi", "Observation");
                default_entity_map.put("exchangedata", "Price");
                default_entity_map.put("citpd", "Price");
                default_entity_map.put("cdssc", "SectorCurve");
                default_entity_map.put("liqnav", "LiqNav");
                default_entity_map.put("csbsc", "SectorCurve");
                default_entity_map.put("cdsbi", "Index");
                default_entity_map.put("fbtds", "Trade");
                default_entity_map.put("msrb", "Trade");
                default_entity_map.put("carbonindex", "IndexLevel");
                default_entity_map.put("lsc", "SectorCurve");
                default_entity_map.put("redpairs", "Pairs");
                default_entity_map.put("redent", "Entity");
                default_entity_map.put("redidx", "Index");
                default_entity_map.put("redc", "AnnaIsin");
                default_entity_map.put("redi", "AnnaIsin");
        }
}
