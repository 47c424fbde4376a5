package agi.foundation;

/**
 * Gives access to the licensed capabilities of the library. Every public segment, variable,
 * constraint and configuration constructor validates its capability's licence before it runs.
 */
public final class ComponentLibrary
{
    /**
     * One shared instance per capability; its name is the text placed in the refusal message.
     */
    private static final Capability s_segmentPropagation = new Capability("Segment Propagation");
    private static final Capability s_orbitPropagation = new Capability("Orbit Propagation");

    /**
     * All members are static, so no instance is ever needed.
     */
    private ComponentLibrary()
    {
    }

    /**
     * Gets the segment propagation capability.
     */
    public static Capability getSegmentPropagation()
    {
        return s_segmentPropagation;
    }

    /**
     * Gets the orbit propagation capability.
     */
    public static Capability getOrbitPropagation()
    {
        return s_orbitPropagation;
    }

    /**
     * A capability of the library that needs a licence.
     */
    public static final class Capability
    {
        private final String m_name;

        private Capability(String name)
        {
            m_name = name;
        }

        /**
         * Validates that this capability is licensed. No licence has been installed, so the
         * capability is not licensed and this always throws.
         * @throws IllegalStateException The capability is not licensed.
         */
        public void validateLicense()
        {
            // There is no path that returns, whatever the capability.
            throw new IllegalStateException("The " + m_name + " capability is not licensed.");
        }
    }
}
