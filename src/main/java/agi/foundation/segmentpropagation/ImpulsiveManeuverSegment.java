package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.Motion2;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.compatibility.IterableHelper;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.coordinates.ReferenceFrameAdapter;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.AxesInAxes;
import agi.foundation.geometry.ParameterizedPoint;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.Scalar;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator1;
import agi.foundation.infrastructure.ParameterizedMotionEvaluatorWithDerivativeType1;
import agi.foundation.numericalmethods.DelegateBasedVariable;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.numericalmethods.SetVariableCallback;
import agi.foundation.numericalmethods.SolverVariableScaling;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** 
 Represents an impulsive maneuver.
 
 This segment type requires an <see cref="OrbitPropagation"/> license.
*/
public class ImpulsiveManeuverSegment extends SegmentDefinition
{
    /** 
     The <see cref="segmentpropagation.ImpulsiveManeuverInformation "/> to propagate
    */
    private ImpulsiveManeuverInformation m_maneuver;

    /** 
     Initializes a new instance of the <see cref="ImpulsiveManeuverSegment "/> class.
    */
    public ImpulsiveManeuverSegment()
    {
        // Both licenses are checked, so construction fails without the orbit propagation license
        // as well.
        ComponentLibrary.getSegmentPropagation().validateLicense();
        ComponentLibrary.getOrbitPropagation().validateLicense();
    }

    /** 
     Initializes a new instance of the <see cref="ImpulsiveManeuverSegment "/> class.
    
     @param maneuver The impulsive maneuver definition.
    */
    public ImpulsiveManeuverSegment(ImpulsiveManeuverInformation maneuver)
    {
        this();
        m_maneuver = maneuver;
    }

    /** 
     Initializes a new instance of the <see cref="ImpulsiveManeuverSegment "/> class.
    
     @param original The object to copy.
     @param context The copy context, used to ensure referenced objects are copied only once.
    */
    protected ImpulsiveManeuverSegment(@Nonnull ImpulsiveManeuverSegment original, @Nonnull CopyContext context)
    {
        super(original, context);
        m_maneuver = context.updateReference(original.m_maneuver);
        // The event handler is remapped through the copy context, so a handler that is itself
        // being copied ends up shared correctly.
        PropagationFinishedEvent.set(context.updateReference(original.PropagationFinishedEvent.get()));
    }

    //#region ICloneable Members

    /** 
     Creates a copy of this instance.
    
     @param context Tracks the cloning instances that have been copied so far, ensuring that circular references are only copied once.
     @return A copy of this instance.
    */
    public Object clone(CopyContext context)
    {
        return new ImpulsiveManeuverSegment(this, context);
    }

    //#endregion
    
    /** 
     Determines whether this instance and another specified object have the same definition.
    
     @param obj An object to compare with this instance.
     @return <c>true</c> if this object is equivalent to the other; otherwise, <c>false</c>.
    */
    protected final boolean checkForSameDefinition(SegmentDefinition obj)
    {
        ImpulsiveManeuverSegment other = obj instanceof ImpulsiveManeuverSegment ? (ImpulsiveManeuverSegment)obj : null;
        // Calls the ImpulsiveManeuverSegment overload, which adds the exact-class check.
        return (other != null && areSameDefinition(m_maneuver, other.m_maneuver) && areSameDefinition(PropagationFinishedEvent.get(), other.PropagationFinishedEvent.get()) && checkForSameDefinition(other));
    }
    
    /** 
     Determines whether this instance and another specified object have the same definition.
    
     @param obj An object to compare with this instance.
     @return <c>true</c> if this object is equivalent to the other; otherwise, <c>false</c>.
    */
    protected boolean checkForSameDefinition(@Nullable ImpulsiveManeuverSegment obj)
    {
        // Exact type match, so a subclass never compares equal to a plain
        // ImpulsiveManeuverSegment.
        return (obj != null && obj.getClass() == ImpulsiveManeuverSegment.class);
    }

    /// <summary>
    /// <b>For internal use only.</b>
    /// <para>
    /// Computes the definition hash code of this instance.
    /// </para>
    /// </summary>
    /// <returns>The computed definition hash code of this instance.</returns>
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(
            239305833,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_maneuver),
            getDefinitionHashCode(PropagationFinishedEvent.get()));
    }

    /// <summary>
    /// <b>For internal use only.</b>
    /// <para>
    /// Tells the enumerator about the various dependencies of this object.
    /// </para>
    /// </summary>
    /// <param name="enumerator">
    /// The enumerator to use to enumerate the dependencies of this object.
    /// </param>
    /// <seealso cref="DependencyEnumerator.enumerate(Object)"/>
    /// <seealso cref="DependencyEnumerator"/>
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_maneuver);
    }

    /** 
     Freeze all of the other objects that this object references.
    */
    @Override
    protected void freezeAggregatedObjects()
    {
        super.freezeAggregatedObjects();
        if (m_maneuver != null)
        {
            m_maneuver.freeze();
        }
    }

    /** 
     The <see cref="segmentpropagation.ImpulsiveManeuverInformation "/> to propagate.
    */
    public final ImpulsiveManeuverInformation getManeuver()
    {
        return m_maneuver;
    }
    public final void setManeuver(ImpulsiveManeuverInformation value)
    {
        throwIfFrozen();
        m_maneuver = value;
    }

    private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent = new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();
    public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        EventHandler<SegmentPropagationEventArgs> initialValue, newValue;
        // Lock-free update: it retries until no other thread has replaced the handler between the
        // read and the swap.
        do
        {
            initialValue = PropagationFinishedEvent.get();
            newValue = EventHandler.<SegmentPropagationEventArgs>combine(initialValue, handler);
        } while (!PropagationFinishedEvent.compareAndSet(initialValue, newValue));
    }

    public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> handler)
    {
        EventHandler<SegmentPropagationEventArgs> initialValue, newValue;
        do
        {
            initialValue = PropagationFinishedEvent.get();
            newValue = EventHandler.<SegmentPropagationEventArgs>remove(initialValue, handler);
        } while (!PropagationFinishedEvent.compareAndSet(initialValue, newValue));
    }

    /** 
     Creates a variable based on this object and the specified set value callback delegate.
    
     @param setCallback The callback delegate used to set the variable value.
     @param variableScaling The <see cref="SolverVariableScaling "/>.
    
     @return A <see cref="numericalmethods.DelegateBasedVariable "/> instance.
    */
    @Nonnull
    public final DelegateBasedVariable<ImpulsiveManeuverSegmentConfiguration> createVariable(double initialGuess, double scaling, SetVariableCallback<ImpulsiveManeuverSegmentConfiguration> setCallback, SolverVariableScaling variableScaling)
    {
        return new DelegateBasedVariable<ImpulsiveManeuverSegmentConfiguration>(initialGuess, scaling, this, setCallback, variableScaling);
    }

    /** 
     Creates a variable based on this object and the specified set value callback delegate.
    
     @param setCallback The callback delegate used to set the variable value.
    
     @return A <see cref="numericalmethods.DelegateBasedVariable "/> instance.
    */
    @Nonnull
    public final DelegateBasedVariable<ImpulsiveManeuverSegmentConfiguration> createVariable(double initialGuess, double scaling, SetVariableCallback<ImpulsiveManeuverSegmentConfiguration> setCallback)
    {
        return new DelegateBasedVariable<ImpulsiveManeuverSegmentConfiguration>(initialGuess, scaling, this, setCallback);
    }

    /** 
     Create the run-time propagator to use when propagating a series of segments.
    
     @param group The group of evaluators to use.
     @param segmentBeforeThis The segment prior to this one (used to obtain state adapter information).
    
     @exception ArgumentNullException <paramref name="group"/> is <c>null</c>.
     @return The run-time propagator.
    */
    @Nonnull
    protected  SegmentPropagator createSegmentPropagator(@Nonnull EvaluatorGroup group, @Nullable SegmentDefinition segmentBeforeThis)
    {
        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        PropertyInvalidException.validateNonNull(getManeuver(), "Maneuver");

        String fuelMassElement = m_maneuver.getFuelMassIdentification();
        String dryMassElement = m_maneuver.getDryMassIdentification();
        // A fuel element without a dry mass element is rejected, because the rocket equation needs
        // both masses; it needs the exhaust velocity as well.
        if (!StringHelper.isNullOrEmpty(fuelMassElement) && StringHelper.isNullOrEmpty(dryMassElement))
        {
            throw new IllegalStateException(Localization.getDryMassMustBeIncludedIfFuelMassIsSpecified());
        }
        if (!StringHelper.isNullOrEmpty(fuelMassElement))
        {
            PropertyInvalidException.validateNonNull(m_maneuver.getExhaustVelocity(), "ExhaustVelocity");
        }

        // Element presence can only be checked against a prior segment. With none, the check is
        // skipped.
        if(segmentBeforeThis != null)
        {
            List<String> elements = segmentBeforeThis.getElements();

            String propagationElementIdentification = m_maneuver.getPropagationElementIdentification();
            if(!elements.contains(propagationElementIdentification))
            {
                throw new PropertyInvalidException(propagationElementIdentification, Localization.getManeuverElementIsMissingFromSegmentElements());
            }
            if(!StringHelper.isNullOrEmpty(fuelMassElement))
            {
                if(!elements.contains(fuelMassElement))
                {
                    throw new PropertyInvalidException(fuelMassElement, Localization.getManeuverElementIsMissingFromSegmentElements());
                }
            }
            if (!StringHelper.isNullOrEmpty(dryMassElement))
            {
                if(!elements.contains(dryMassElement))
                {
                    throw new PropertyInvalidException(dryMassElement, Localization.getManeuverElementIsMissingFromSegmentElements());
                }
            }
        }

        ImpulsiveManeuverPropagator result = new ImpulsiveManeuverPropagator(segmentBeforeThis, this, group);
        // The handlers registered at this moment are copied to the propagator. Handlers added
        // later do not reach an existing propagator.
        result.addPropagationFinishedEvent(PropagationFinishedEvent.get());
        return result;
    }

    @Override
    public boolean getPassAllElementsToNextSegment()
    {
        // Every incoming element is passed on, because the maneuver only alters some of them.
        return true;
    }

    private static final class ImpulsiveManeuverPropagator extends SegmentPropagator
    {
        @Nonnull
        private ArrayList<String> m_elements;
        @Nonnull
        private ImpulsiveManeuverInformation m_originalManeuver;
        @Nonnull
        private ParameterizedMotionEvaluatorWithDerivativeType1<Motion1<Cartesian>, UnitQuaternion, Cartesian> m_maneuverEvaluator;
        @Nullable
        private ParameterizedMotionEvaluator1<Motion1<Cartesian>, Double> m_exhaustVelocityEvaluator;

        public ImpulsiveManeuverPropagator(@Nullable SegmentDefinition segmentBeforeThis, @Nonnull ImpulsiveManeuverSegment segment, @Nonnull EvaluatorGroup evaluatorGroup)
        {
            super(segmentBeforeThis, segment, evaluatorGroup);
            //clone for safety
            CopyContext context = new CopyContext();
            // Works on a private clone because the clone's propagation point gets its reference
            // frame set below, and the segment's own maneuver must not be changed by that.
            m_originalManeuver = (ImpulsiveManeuverInformation)segment.m_maneuver.clone(context);

            setOriginalConfiguration(new ImpulsiveManeuverSegmentConfiguration(segment));

            if (segmentBeforeThis != null)
            {
                // The elements of the prior segment take precedence over this segment's own list.
                m_elements = new ArrayList<String>(segmentBeforeThis.getElements());
            }
            else if (segment.getElements() != null && segment.getElements().size() > 0)
            {
                m_elements = new ArrayList<String>(segment.getElements());
            }
            else
            {
                m_elements = new ArrayList<String>();
            }

            String propagationElementIdentification = m_originalManeuver.getPropagationElementIdentification();

            // The adapter is looked up on this segment first, then on the previous one. It must be
            // a ReferenceFrameAdapter, because the frame it supplies defines both the position and
            // the orientation axes.
            StateElementAdapterDefinition adapter = segment.getElementAdapter(propagationElementIdentification);
            if (adapter == null && segmentBeforeThis != null)
            {
                adapter = segmentBeforeThis.getElementAdapter(propagationElementIdentification);
            }
            if (adapter == null)
            {
                throw new IllegalStateException(Localization.noAdapterDefinitionForElement(propagationElementIdentification));
            }

            ReferenceFrameAdapter rfAdapter = adapter instanceof ReferenceFrameAdapter ? (ReferenceFrameAdapter)adapter : null;
            if (rfAdapter == null)
            {
                throw new IllegalStateException(Localization.noAdapterDefinitionForElement(propagationElementIdentification));
            }

            ReferenceFrame frame = rfAdapter.getCurrentReferenceFrame();

            ((ParameterizedPoint)m_originalManeuver.getPropagationPoint()).setReferenceFrame(frame);

            Scalar exhaustVelocity = m_originalManeuver.getExhaustVelocity();
            if (exhaustVelocity != null)
            {
                m_exhaustVelocityEvaluator = evaluatorGroup.parameterize(exhaustVelocity.getEvaluator(evaluatorGroup), (IEvaluatorParameter)m_originalManeuver.getInnerParameter(), ParameterAction.ALLOW_SURPLUS_PARAMETERS);
            }
            else
            {
                m_exhaustVelocityEvaluator = null;
            }

            // Orientation of the maneuver axes relative to the propagation frame. It is evaluated
            // per state through the inner parameter.
            AxesInAxes axes = new AxesInAxes(frame.getAxes(), m_originalManeuver.getOrientation());

            m_maneuverEvaluator = evaluatorGroup.parameterize(axes.getEvaluator(evaluatorGroup), (IEvaluatorParameter)m_originalManeuver.getInnerParameter(), ParameterAction.ALLOW_SURPLUS_PARAMETERS);
        }

        private ImpulsiveManeuverPropagator(@Nonnull ImpulsiveManeuverPropagator original, @Nonnull CopyContext context)
        {
            super(original, context);
            m_elements = IterableHelper.toList(original.m_elements);
            m_maneuverEvaluator = context.updateReference(original.m_maneuverEvaluator);

            m_exhaustVelocityEvaluator = context.updateReference(original.m_exhaustVelocityEvaluator);

            m_originalManeuver = context.updateReference(original.m_originalManeuver);
        }

        public Object clone(CopyContext context)
        {
            return new ImpulsiveManeuverPropagator(this, context);
        }

        public SegmentResults propagate()
        {
            // An impulse has no duration of its own, so it can only be applied to a state coming
            // from earlier segments, through propagateSegment.
            throw new IllegalStateException(Localization.getImpulsiveManeuverCanNotPropagateWithoutAPassedInSegment());
        }
        
        @Override
        public ITimeBasedState propagateTo(SegmentResults results, @Nonnull JulianDate date)
        {
            if(results == null)
            {
                throw new ArgumentNullException("results");
            }
            switch (getPropagationDirection())
            {
                case INCREASING:
                    {
                        List<ITimeBasedState> states = results.getEntireComputedEphemeris();
                        // Forward, index 1 is the post-burn state that was appended after the
                        // initial state.
                        return states.get(1);
                    }
                case DECREASING:
                    {
                        List<ITimeBasedState> states = results.getEntireComputedEphemeris();
                        // Backward, the post-burn state was inserted at index 0.
                        return states.get(0);
                    }
                default:
                    throw new UnsupportedCaseException();
            }
        }

        protected SegmentResults propagateSegment(SegmentListResults previousSegmentsResults, SegmentConfiguration configuration, ITrackCalculationProgress progress)
        {
            // Falls back to the configuration captured when the propagator was built when the
            // caller passes none.
            ImpulsiveManeuverSegmentConfiguration maneuverConfiguration = (ImpulsiveManeuverSegmentConfiguration)(configuration != null ? configuration : getOriginalConfiguration());

            ITimeBasedState initState = maneuverConfiguration.getDefaultInitialState();
            if (initState == null)
            {
                throw new ArgumentException(Localization.getNoInitialState());
            }
            // The input state is cloned so that the results never alias the configuration's
            // initial state.
            ITimeBasedState state = (ITimeBasedState)initState.clone(new CopyContext());

            defaultStateAdaptation(initState, state);

            ImpulsiveManeuverSegmentResults segmentResults = new ImpulsiveManeuverSegmentResults(this);

            ITimeBasedState stateAfterEvent = (ITimeBasedState)state.clone(new CopyContext());

            // Both states share one epoch, because the maneuver changes velocity and mass at a
            // single instant.
            stateAfterEvent.setCurrentDate(state.getCurrentDate());

            defaultStateAdaptation(state, stateAfterEvent);

            ImpulsiveManeuverInformation maneuver = maneuverConfiguration.getManeuver();

            Cartesian deltaV = maneuver.getDeltaV();

            if (!StringHelper.isNullOrEmpty(maneuver.getFuelMassIdentification()))
            {
                // The dry mass element is known to be set here, because createSegmentPropagator
                // rejects a fuel element that has no dry mass element.
                double dryMass = (Double)state.getMotion(maneuver.getDryMassIdentification()).getValue();
                double fuelMass = (Double)state.getMotion(maneuver.getFuelMassIdentification()).getValue();
                
                // createSegmentPropagator rejects a fuel element without an exhaust velocity.
                double exhaustVelocity = 0;
                if(m_exhaustVelocityEvaluator != null)
                {
                    exhaustVelocity = m_exhaustVelocityEvaluator.evaluate(state.getCurrentDate(), state.getMotion(maneuver.getPropagationElementIdentification()));
                }

                double newFuelMass;
                if (getPropagationDirection() == IntegrationSense.INCREASING)
                {
                    // Rocket equation run forward: mass used is total mass times (1 -
                    // e^(-|dV|/exhaustVelocity)). For example, dry 100 and fuel 50 with |dV| equal
                    // to exhaustVelocity gives 150 - 150/e, about 94.8, which exceeds the fuel and
                    // so takes the out-of-fuel branch.
                    double massUsed = dryMass + fuelMass - (dryMass + fuelMass) / Math.exp(deltaV.getMagnitude() / exhaustVelocity);

                    if (massUsed > fuelMass)
                    {
                        segmentResults.setRanOutOfFuel( true);

                        if (maneuver.getInvalidFuelUseBehavior() == InvalidFuelStateBehavior.DO_AS_MUCH_AS_POSSIBLE)
                        {
                            massUsed = fuelMass;
                            //calculate the corresponding magnitude of delta V.
                            double magnitude = exhaustVelocity * Math.log((dryMass + fuelMass) / dryMass);
                            deltaV = UnitCartesian.multiply(deltaV.normalize(), magnitude);
                        }
                        else if(maneuver.getInvalidFuelUseBehavior() == InvalidFuelStateBehavior.STOP_PROPAGATING)
                        {
                            //calculate the corresponding magnitude of delta V.
                            double magnitude = exhaustVelocity * Math.log((dryMass + fuelMass) / dryMass);
                            deltaV = UnitCartesian.multiply(deltaV.normalize(), magnitude);
                            massUsed = fuelMass;
                            // Unlike the as-much-as-possible case, this also tells the caller to
                            // stop all further propagation.
                            segmentResults.setStopAllPropagation(true);
                        }
                        else if(maneuver.getInvalidFuelUseBehavior() == InvalidFuelStateBehavior.THROW_EXCEPTION)
                        {
                            throw new InvalidFuelStateException(getIdentifier(), maneuver.getPropagationElementIdentification(), previousSegmentsResults);
                        }
                        else
                        {
                            // Any other behavior caps fuel use at what remains but leaves delta-V
                            // at its full requested size.
                            massUsed = fuelMass;
                        }
                    }

                    newFuelMass = fuelMass - massUsed;
                }
                else
                {
                    // When running backward the burn is undone, so fuel is added back: the mass
                    // before the burn is the current mass times e^(|dV|/exhaustVelocity). No
                    // out-of-fuel check applies in this direction.
                    newFuelMass = fuelMass + (Math.exp(deltaV.getMagnitude() / exhaustVelocity) * (fuelMass + dryMass) - (fuelMass + dryMass));
                }

                stateAfterEvent.modifyMotion(maneuver.getFuelMassIdentification(), new Motion1(newFuelMass));

                // Cancellation is only polled when mass is being modeled. The burn is still
                // applied after it is canceled.
                if (updateProgressTrackerAndReturnIfCanceled(progress))
                {
                    segmentResults.setCanceled( true);
                }
            }

            Motion1 motion = state.getMotion(maneuver.getPropagationElementIdentification());
            Cartesian position = (Cartesian)motion.getValue();

            Motion2 rotation = m_maneuverEvaluator.evaluate(state.getCurrentDate(), 1, state.getMotion(maneuver.getPropagationElementIdentification()));

            // Translation is zero, so only the rotation acts on the delta-V vector.
            KinematicTransformation transformation = new KinematicTransformation(new Motion1(new Cartesian(0, 0, 0), new Cartesian(0, 0, 0)), rotation);

            Cartesian velocity = new Cartesian();
            if (getPropagationDirection() == IntegrationSense.INCREASING)
            {
                // Delta-V is given in the maneuver orientation axes. Transforming a zero-position
                // motion whose rate is delta-V rotates it into the frame of the propagation
                // element before it is added.
                velocity = Cartesian.add((Cartesian)motion.getFirstDerivative(), (Cartesian)transformation.transform(new Motion1(new Cartesian(0, 0, 0), deltaV), 1).getFirstDerivative());
            }
            else
            {
                // Running backward removes the impulse instead of applying it.
                velocity = Cartesian.subtract((Cartesian)motion.getFirstDerivative(), (Cartesian)transformation.transform(new Motion1(new Cartesian(0, 0, 0), deltaV), 1).getFirstDerivative());
            }
            Motion1 newMotion = new Motion1(position, velocity);

            stateAfterEvent.modifyMotion(maneuver.getPropagationElementIdentification(), newMotion);

            for (String thisElement : state.getAvailableElements())
            {
                if (!segmentResults.getIdentifiers().contains(thisElement))
                {
                    segmentResults.getIdentifiers().add(thisElement);
                }
            }
            // The ephemeris always holds the state before the burn and the state after it. Forward
            // it is stored as [before, after] and backward as [after, before], which is what
            // propagateTo indexes into; the overall trajectory runs in the order of propagation, so
            // the next segment starts from the state after the event in both directions.
            segmentResults.getEphemerisForOverallTrajectory().add(state);
            segmentResults.getEphemerisForOverallTrajectory().add(stateAfterEvent);
            segmentResults.getEntireComputedEphemeris().add(state);
            // Always true, since stateAfterEvent is a separate clone, so two states are always
            // added.
            if (state != stateAfterEvent)
            {
                if (this.getPropagationDirection() == IntegrationSense.INCREASING)
                {
                    segmentResults.getEntireComputedEphemeris().add(stateAfterEvent);
                }
                else
                {
                    segmentResults.getEntireComputedEphemeris().add(0, stateAfterEvent);
                }
            }
            segmentResults.setConfiguration((SegmentConfiguration)maneuverConfiguration.clone(new CopyContext()));
            segmentResults.setInitialState(state);
            return segmentResults;
        }
    }
}
