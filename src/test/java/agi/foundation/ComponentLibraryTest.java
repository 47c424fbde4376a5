package agi.foundation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComponentLibraryTest
{
    @Test
    void unlicensedCapabilitiesRefuse()
    {
        IllegalStateException segment = assertThrows(IllegalStateException.class,
            () -> ComponentLibrary.getSegmentPropagation().validateLicense());
        assertTrue(segment.getMessage().contains("Segment Propagation"));
        IllegalStateException orbit = assertThrows(IllegalStateException.class,
            () -> ComponentLibrary.getOrbitPropagation().validateLicense());
        assertTrue(orbit.getMessage().contains("Orbit Propagation"));
    }
}
