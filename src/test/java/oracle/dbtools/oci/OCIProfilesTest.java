package oracle.dbtools.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading the OCI config file.
 */
class OCIProfilesTest {
    @Test
    void profilesTakeWhatTheyLackFromDefault(@TempDir Path dir) throws Exception {
        Path config = Files.writeString(dir.resolve("config"), "# OCI\n[DEFAULT]\n user = u1 \ntenancy=t\n"
                + "fingerprint=f:1\nkey_file=~/k.pem\n; a comment=no\n\n[ADMIN]\nuser=u2\n[NOFP]\nfingerprint=\n[BARE]\n");
        OCIProfiles profiles = new OCIProfiles(config);
        assertEquals(List.of("DEFAULT", "ADMIN", "NOFP", "BARE"), profiles.getProfiles());
        assertEquals("u1", profiles.getProfile("DEFAULT").get("user"));
        assertEquals("u2", profiles.getProfile("ADMIN").get("user"));
        assertEquals("t", profiles.getProfile("ADMIN").get("tenancy"));
        assertEquals("", profiles.getProfile("NOFP").get("fingerprint"));
        assertEquals(4, profiles.getProfile("BARE").size());

        Files.writeString(config, "[ONLY]\nuser=u\ntenancy=t\nkey_file=k.pem\n");
        assertEquals("The OCI profile ONLY has no fingerprint",
                assertThrows(IOException.class, () -> profiles.getProfile("ONLY")).getMessage());
        assertEquals("No profile NONE in the OCI config file " + config,
                assertThrows(IOException.class, () -> profiles.getProfile("NONE")).getMessage());
        assertEquals("Cannot read the OCI config file " + dir.resolve("none"),
                assertThrows(IOException.class, () -> new OCIProfiles(dir.resolve("none")).getProfiles()).getMessage());
    }
}
