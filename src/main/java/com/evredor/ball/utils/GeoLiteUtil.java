/*
 * Maps an IPv4 address to a country name through a lookup opened once, on first use, and kept for
 * the life of the class. getIpAddr checks the text, asks service() for the shared lookup and turns
 * every failure into an empty answer.
 */
package com.evredor.ball.utils;

import java.io.File;
import java.util.regex.Pattern;

import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP to country with the GeoIP country database of Debian's geoip-database package. Without the
 * file every lookup answers "".
 */
public class GeoLiteUtil {
    private static final Logger log = LoggerFactory.getLogger(GeoLiteUtil.class);
    private static final String DB_FILE = "/usr/share/GeoIP/GeoIP.dat";
    /**
     * Accepts dotted quads whose parts are 0 to 255; IPv6 and host names fail and get no lookup.
     */
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");

    private static volatile LookupService lookup;
    /**
     * loaded is set even when opening fails, so a missing or broken file is tried, and warned
     * about, only once per run.
     */
    private static volatile boolean loaded;

    /**
     * The English country name of an IPv4 address, or "" when the address is not an IPv4
     * literal, is private or unlisted, or the database is missing.
     */
    public static String getIpAddr(String ip) {
        if (ip == null || !IPV4.matcher(ip.trim()).matches()) {
            return "";
        }
        LookupService service = service();
        if (service == null) {
            return "";
        }
        try {
            Country country = service.getCountry(ip.trim());
            // A null country or the code "--" gets the same empty answer as an invalid address.
            if (country == null || "--".equals(country.getCode())) {
                return "";
            }
            return country.getName();
        } catch (Exception e) {
            return "";
        }
    }

    private static LookupService service() {
        // The first check skips the lock after loading and the second stops two racing threads
        // from opening the file twice. lookup is written before the volatile loaded flag, so
        // readers that see loaded true also see lookup.
        if (!loaded) {
            synchronized (GeoLiteUtil.class) {
                if (!loaded) {
                    File file = new File(DB_FILE);
                    if (file.isFile()) {
                        try {
                            // The memory-cache mode reads the whole database into memory, so
                            // lookups do not touch the disk.
                            lookup = new LookupService(file, LookupService.GEOIP_MEMORY_CACHE);
                        } catch (Exception e) {
                            log.warn("cannot open {}: {}", DB_FILE, e.getMessage());
                        }
                    } else {
                        log.warn("{} not found, IP countries stay empty", DB_FILE);
                    }
                    loaded = true;
                }
            }
        }
        return lookup;
    }
}
