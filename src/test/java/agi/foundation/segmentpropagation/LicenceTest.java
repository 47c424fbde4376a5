/*
 * Checks that constructing the segment propagation and targeting types throws
 * IllegalStateException naming the Segment Propagation capability. It also checks that orbit
 * propagation's licence check throws one naming Orbit Propagation.
 */
package agi.foundation.segmentpropagation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.ComponentLibrary;
import agi.foundation.numericalmethods.DelegateBasedConstraint;
import agi.foundation.numericalmethods.ParameterizedDoubleVariable;
import agi.foundation.propagators.ConstantStateStoppablePropagator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LicenceTest
{
    private static void assertRefused(String capability, Executable constructor)
    {
        // The message must contain the capability name. The message itself is the failure text, so
        // a failure shows what was refused instead.
        IllegalStateException refusal = assertThrows(IllegalStateException.class, constructor);
        assertTrue(refusal.getMessage().contains(capability), refusal.getMessage());
    }

    @Test
    void segmentsTargetingAndConfigurationsRefuseWithoutALicence()
    {
        // PropagateSegment needs a propagator, so it is built in a lambda. The
        // ConstantStateStoppablePropagator must construct without being refused for the check to
        // reach PropagateSegment.
        assertRefused("Segment Propagation", () -> new PropagateSegment(new ConstantStateStoppablePropagator()));
        assertRefused("Segment Propagation", StopSegment::new);
        assertRefused("Segment Propagation", SegmentList::new);
        assertRefused("Segment Propagation", TargetedSegmentList::new);
        assertRefused("Segment Propagation", ParameterizedDoubleVariable::new);
        assertRefused("Segment Propagation", DelegateBasedConstraint::new);
        assertRefused("Segment Propagation", TargetedSegmentListConfiguration::new);
        // Orbit propagation is tested through its validateLicense call rather than through a
        // constructor.
        assertRefused("Orbit Propagation", () -> ComponentLibrary.getOrbitPropagation().validateLicense());
    }
}
