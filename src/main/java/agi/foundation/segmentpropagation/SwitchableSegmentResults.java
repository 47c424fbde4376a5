package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 Represents the results of a SwitchableSegment.
 */
public class SwitchableSegmentResults
    extends SegmentResults
{
///////////////////////////////////////////////////////////////////////////////
//
//                             CONSTRUCTORS
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Initializes a new instance.
     */
    @Deprecated
    @Internal
    public SwitchableSegmentResults(
        @Nonnull SegmentPropagator propagator,
        @Nonnull SegmentResults originalResults,
        SegmentConfiguration configuration,
        @Nonnull SwitchableSegmentOption whichSegment,
        @Nullable List<StateElementAdapter> adapters)
    {
        super(propagator);

        ComponentLibrary.getSegmentPropagation().validateLicense();

        m_originalResults = originalResults;
        m_whichSegment = whichSegment;

        // Base adapters are cleared; alternate adapters are kept separately in this class instead.
        getAdapters().clear();

        setCanceled(originalResults.getCanceled());
        setStopAllPropagation(originalResults.getStopAllPropagation());
        setConfiguration(configuration);

        //Adapt the state and add it to all computed states.
        List<ITimeBasedState> adaptedComputedStates = originalResults.getEntireComputedEphemeris();
        List<ITimeBasedState> adaptedEphemeris = originalResults.getEphemerisForOverallTrajectory();

        //Only the alternate segment's states need adapting.
        if (whichSegment == SwitchableSegmentOption.ALTERNATE) {
            CopyContext copyContext = new CopyContext();
            adaptedComputedStates = StateElementAdapterHelpers.adaptEphemeris(originalResults.getEntireComputedEphemeris(), adapters, copyContext);

            //Adapt the state and add it to all computed state.
            copyContext = new CopyContext();
            adaptedEphemeris = StateElementAdapterHelpers.adaptEphemeris(originalResults.getEphemerisForOverallTrajectory(), adapters, copyContext);
        }

        for (ITimeBasedState state : adaptedComputedStates) {
            getEntireComputedEphemeris().add(state);
        }

        for (ITimeBasedState state : adaptedEphemeris) {
            getEphemerisForOverallTrajectory().add(state);
        }

        //Copy over the adapters.
        if (adapters != null) {
            m_alternateAdapters.addAll(adapters);
        }

        // The unadapted results stay reachable as an additional result alongside the adapted
        // ephemeris.
        getAdditionalSegmentResults().add(m_originalResults);
    }

    /**
     Initializes a new instance.

     @param segmentResults Object from which to copy. 
     @param context Context for copying. 
     */
    protected SwitchableSegmentResults(
        @Nonnull SwitchableSegmentResults segmentResults,
        @Nonnull CopyContext context)
    {
        super(segmentResults, context);

        m_whichSegment = segmentResults.getWhichSegment();

        // The copy reuses the source's option and remaps the original results and adapters through
        // the context rather than adapting again.
        m_originalResults = context.updateReference(segmentResults.getOriginalResults());
        m_alternateAdapters.addAll(segmentResults.m_alternateAdapters);
        EvaluatorHelper.updateCollectionReferences(m_alternateAdapters, context);
    }

///////////////////////////////////////////////////////////////////////////////
//
//                             OVERRIDDEN METHODS
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Clones the object. Please refer to shared documentation for classes
     implementing the {@linkplain ICloneable ICloneable interface}.
     
     @param context The copy context to use when copying.
     
     @return A new object that is a copy of this instance.
     */
    public Object clone(final CopyContext context) {
        return new SwitchableSegmentResults(this, context);
    }

///////////////////////////////////////////////////////////////////////////////
//
//                             PUBLIC PROPERTIES
//
///////////////////////////////////////////////////////////////////////////////

    /**
     Gets the results produced before results were adapted.
     */
    public final SegmentResults getOriginalResults() {
        return m_originalResults;
    }

    /**
     Gets the segment that these results are generated from.
     */
    @Nonnull
    public final SwitchableSegmentOption getWhichSegment() {
        return m_whichSegment;
    }

    /**
     Gets the adapters to adapt the alternate segment elements to the primary segment elements.
     */
    public final List<StateElementAdapter> getAdaptersFromAlternateSegmentToPrimary() {
        return m_alternateAdapters;
    }

///////////////////////////////////////////////////////////////////////////////
//
//                              PRIVATE MEMBERS
//
///////////////////////////////////////////////////////////////////////////////

    private ArrayList<StateElementAdapter> m_alternateAdapters = new ArrayList<StateElementAdapter>();
    private SegmentResults m_originalResults;
    @Nonnull
    private SwitchableSegmentOption m_whichSegment = SwitchableSegmentOption.getDefault();
}
