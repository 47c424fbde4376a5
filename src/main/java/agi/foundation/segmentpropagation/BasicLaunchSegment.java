package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.DateMotionCollection1;
import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.EventHandler;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.ITimeBasedState;
import agi.foundation.coordinates.ReferenceFrameAdapter;
import agi.foundation.coordinates.StateElementAdapter;
import agi.foundation.coordinates.StateElementAdapterDefinition;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ValueDefinition;
import agi.foundation.infrastructure.ValueEvaluator;
import agi.foundation.numericalmethods.IntegrationSense;
import agi.foundation.numericalmethods.TranslationalMotionInterpolator;
import agi.foundation.numericalmethods.advanced.LagrangePolynomialApproximation;
import agi.foundation.propagators.SimpleAscentPropagator;
import agi.foundation.propagators.SimpleAscentPropagatorAscentType;
import agi.foundation.propagators.SimpleAscentPropagatorBurnoutVelocityFrame;
import agi.foundation.propagators.SimpleAscentPropagatorWarnings;
import agi.foundation.stoppingconditions.DurationStoppingCondition;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Describes a launch segment.
 * 
 * This segment propagates a launch state from launch to burnout, using {@link SimpleAscentPropagator}.
 * <i>Segment propagation and orbit propagation licensing must be enabled to use this class.</i>
 */
public class BasicLaunchSegment extends SegmentDefinition {
	/**
	 * Initializes a new instance of the {@link BasicLaunchSegment} class with default values.
	 * All properties of the segment must be set by the user before the segment is usable.
	 */
	public BasicLaunchSegment() {
		ComponentLibrary.getSegmentPropagation().validateLicense();
		ComponentLibrary.getOrbitPropagation().validateLicense();
		// Burnout values and initial acceleration default to constant zero expressions, so
		// validation passes until they are set to real values.
		m_burnoutVelAzimuth = ValueDefinition.toValueDefinition(0.0);
		m_burnoutVelocityMagnitude = ValueDefinition.toValueDefinition(0.0);
		m_initialAcceleration = ValueDefinition.toValueDefinition(0.0);
		m_burnoutVelocityFlightPathAngle = ValueDefinition.toValueDefinition(0.0);
		m_order = 1;
		m_ascentType = SimpleAscentPropagatorAscentType.ELLIPSE_CUBIC;
		// The default of 2000 sample points is passed straight to the ascent propagator.
		m_numberOfSamplePoints = 2000;
	}

	/**
	 * Initializes a new instance of the {@link BasicLaunchSegment} class.
	 * All properties of the segment must be set by the user before the segment is usable.
	 * @param step The step to use when propagating the launch segment.
	 */
	public BasicLaunchSegment(Duration step)
	{
		this();
		this.m_step = step;
	}

	/**
	 * Initializes a new instance of the {@link BasicLaunchSegment} class.
	 * All properties of the basic launch segment must be set by the user before the segment is usable.
	 * @param step The step to use when propagating the launch segment. 
	 * @param motionID The key in the state used as the motion to propagate and contribute to the trajectory.
	 * @param launchState The launch state for this segment. The location specified by the {@link #getMotionID()} 
	 * motion is the launch location for the segment propagator. The current date of the state is the launch date. 
	 */
	public BasicLaunchSegment(Duration step, String motionID, ITimeBasedState launchState)
	{
		this(step);
		this.m_motionID = motionID;
		this.m_launchState = launchState;
	}
	
	/**
	 * Initializes a new instance of the {@link BasicLaunchSegment} class.
	 * All properties of the basic launch segment must be set by the user before the segment is usable.
	 * @param step The step to use when propagating the launch segment.
	 * @param motionID The key in the state used as the motion to propagate and contribute to the trajectory.
	 * @param launchState The launch state for this segment. The location specified by the {@link #getMotionID()} 
	 * motion is the launch location for the segment propagator. The current date of the state is the launch date.
	 * @param burnoutState The burnout state for this segment. This parameter is used only to set the position 
	 * of the burnout. The date for the burnout is the {@link JulianDate} of the state. 
	 */
	public BasicLaunchSegment(Duration step, String motionID, ITimeBasedState launchState, ITimeBasedState burnoutState)
	{
		this(step, motionID, launchState);
		this.m_burnoutState = burnoutState;
	}
		
	/**
	 * Creates a deep copy of this instance.
	 * @param other The object to be cloned.
	 * @param context Maintains a list of objects that are already copied. Do not enter values for this parameter.
	 */
	protected BasicLaunchSegment(BasicLaunchSegment other, CopyContext context)
	{
		super(other, context);
		m_step = other.m_step;
		m_motionID = other.m_motionID;
		m_launchState = context.updateReference(other.m_launchState);
		m_burnoutState = context.updateReference(other.m_burnoutState);
		m_initialAcceleration = context.updateReference(other.m_initialAcceleration);
		m_burnoutVelocityMagnitude = context.updateReference(other.m_burnoutVelocityMagnitude);
		m_order = other.m_order;
		m_burnoutVelocityFlightPathAngle = context.updateReference(other.m_burnoutVelocityFlightPathAngle);
		m_burnoutVelAzimuth = context.updateReference(other.m_burnoutVelAzimuth);
		m_ascentType = other.m_ascentType;
		m_burnoutVelocityFrame = other.m_burnoutVelocityFrame;
		m_numberOfSamplePoints = other.m_numberOfSamplePoints;
		m_centralBody = context.updateReference(other.m_centralBody);
		// The event handler is remapped through the copy context, like the other reference fields.
		PropagationFinishedEvent.set(context.updateReference(other.PropagationFinishedEvent.get()));
	}

	/**
	 * This is the implementation of {@link DefinitionalObject#clone(CopyContext)}, which allows a polymorphic 
	 * caller to clone an instance of this type.
	 * @param context Maintains a list of objects that are already copied. Do not enter values for this parameter.
	 * @return An object of the same type as this object, which is a copy of the current object.
	 */
	public Object clone(CopyContext context) {
		return new BasicLaunchSegment(this, context);	
	}

	/**
	 * Compares this instance to another instance to see whether they are equivalent, 
	 * meaning they define the same thing.  This method does not compare state, meaning that instances
	 * modified through mutation are still considered equivalent.
	 * @param definition The {@link SegmentDefinition} to compare to this instance.
	 * @return True if this instance is equivalent to the other instance; otherwise, false.
	 */
	protected final boolean checkForSameDefinition(SegmentDefinition definition)
	{ 
		// Any definition that is not a BasicLaunchSegment compares as different.
		BasicLaunchSegment other = definition instanceof BasicLaunchSegment ? (BasicLaunchSegment)definition : null;
		
		return other != null &&
			(areSameDefinition(PropagationFinishedEvent.get(), other.PropagationFinishedEvent.get())
			&& areSameDefinition(m_step, other.m_step)
			&& areSameDefinition(m_motionID, other.m_motionID)
			&& areSameDefinition(m_launchState, other.m_launchState)
			&& areSameDefinition(m_burnoutState, other.m_burnoutState)
			&& areSameDefinition(m_initialAcceleration, other.m_initialAcceleration)
			&& areSameDefinition(m_burnoutVelocityMagnitude, other.m_burnoutVelocityMagnitude)
			&& areSameDefinition(m_order, other.m_order)
			&& areSameDefinition(m_burnoutVelocityFlightPathAngle, other.m_burnoutVelocityFlightPathAngle)
			&& areSameDefinition(m_burnoutVelAzimuth, other.m_burnoutVelAzimuth)
			&& areSameDefinition(m_ascentType, other.m_ascentType)
			&& areSameDefinition(m_burnoutVelocityFrame, other.m_burnoutVelocityFrame)
			&& areSameDefinition(m_numberOfSamplePoints, other.m_numberOfSamplePoints)
			&& areSameDefinition(m_centralBody, other.m_centralBody))
			&& checkForSameDefinition(other);
	}

	/**
	 * Compares this instance to another instance of exactly the same type to see whether they are equivalent, 
	 * meaning they define the same thing.  This method does not compare state, meaning that instances
	 * modified through mutation are still considered equivalent.  Derived classes should override this
	 * method to extend the definitional comparison.
	 * @param other The {@link BasicLaunchSegment} to compare to this instance.
	 * @return True if this instance is equivalent to the other instance; otherwise, false.
	 */
	protected boolean checkForSameDefinition(BasicLaunchSegment other) {
		// Only the exact class is accepted, so subclasses never compare equal to this base type
		// unless they override this method.
		return other != null && other.getClass() == BasicLaunchSegment.class;
	}

	/**
	 * Computes a hash code derived from the definition of this instance. Instances considered equivalent
	 * by {@link #checkForSameDefinition(SegmentDefinition)} must have the same hash code.
	 * @return The hash code.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		
		return HashCode.combine
		(
		    239355833, 
		    super.computeCurrentDefinitionHashCode(), 
		    getDefinitionHashCode(m_step), 
		    getDefinitionHashCode(m_motionID),
		    getDefinitionHashCode(m_launchState),
		    getDefinitionHashCode(m_burnoutState),
		    getDefinitionHashCode(m_initialAcceleration),
		    getDefinitionHashCode(m_burnoutVelocityMagnitude),
		    getDefinitionHashCode(m_order),
		    getDefinitionHashCode(m_burnoutVelocityFlightPathAngle),
		    getDefinitionHashCode(m_burnoutVelAzimuth),
		    getDefinitionHashCode(m_ascentType),
		    getDefinitionHashCode(m_burnoutVelocityFrame),
		    getDefinitionHashCode(m_numberOfSamplePoints),
		    getDefinitionHashCode(m_centralBody),
		    getDefinitionHashCode(PropagationFinishedEvent.get())

		);
	}

	/**
	 * Enumerates the dependencies of this object.
	 * @param enumerator The dependency enumerator being used.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		// Only the value expressions and the central body are listed as dependencies; the launch
		// and burnout states are not.
		enumerator.enumerate(m_initialAcceleration);
		enumerator.enumerate(m_burnoutVelAzimuth);
		enumerator.enumerate(m_centralBody);
		enumerator.enumerate(m_burnoutVelocityFlightPathAngle);
		enumerator.enumerate(m_burnoutVelocityMagnitude);
		super.enumerateDependencies(enumerator);
	}

	/**
	 * Gets or sets the step size for the segment.
	 */
	@Nonnull
	public final Duration getStep() {
		return m_step;
	}

	public final void setStep(@Nonnull Duration value) {
		throwIfFrozen();
		m_step = value;
	}

	/**
	 * Creates a {@link SegmentList} object with a {@link InitialStateSegment}, {@link HoldSegment} 
	 * and this {@link BasicLaunchSegment}.
	 * @param holdDuration The duration of the {@link HoldSegment} to be created.
	 * @return A new {@link SegmentList} instance.
	 */
	public final SegmentList createSequenceWithPreLaunchHold(Duration holdDuration) {
		validateSegmentProperties();
		// A zero or negative hold is rejected; the hold must move time forward to reach the launch
		// date.
		if (Duration.lessThanOrEqual(holdDuration, Duration.getZero())) {
			throw new ArgumentException(Localization.getDurationMustBePositive());
		}

		if (getElementAdapter(m_motionID) == null) {
			throw new IllegalStateException(Localization.noAdapterDefinitionForElement(m_motionID));
		}

		// The segment order must be at least the order of the launch motion. Otherwise the launch
		// sample would carry more derivatives than the propagator produces.
		if(getOrder() < getLaunchState().getMotion(m_motionID).getOrder()) {
			throw new PropertyInvalidException("Order", Localization.getInputMotionOrderMustMatch());
		}
		
		SegmentList sequence = new SegmentList();

		// The hold starts holdDuration before launch, from a copy of the launch state, so the hold
		// ends exactly at the launch date. Example: a 60 s hold puts the initial state 60 s before
		// launch.
		ITimeBasedState preLaunchInitialState = (ITimeBasedState)getLaunchState().clone(new CopyContext());
		preLaunchInitialState.setCurrentDate(JulianDate.subtract(getLaunchState().getCurrentDate(), holdDuration));

		InitialStateSegment<ITimeBasedState> preLaunchInitialSegment = new InitialStateSegment<ITimeBasedState>(preLaunchInitialState);
		StateElementAdapterDefinition adapter = getElementAdapter(m_motionID);
		HoldSegment preLaunchHoldSegment = new HoldSegment();
		preLaunchHoldSegment.setStep(getStep());
		preLaunchHoldSegment.getStoppingConditions().add(new DurationStoppingCondition(holdDuration));
		if (adapter != null) {
			preLaunchInitialSegment.setElementAndAdapter(adapter);
			preLaunchHoldSegment.setElementAndAdapter(adapter);
		}

		sequence.getSegments().add(preLaunchInitialSegment);
		sequence.getSegments().add(preLaunchHoldSegment);
		// This segment is added itself, not a copy, so later changes to it show up in the
		// sequence.
		sequence.getSegments().add(this);

		return sequence;
	}

	/**
	 * Gets or sets the motion identification key. The {@link SegmentPropagator} that is created 
	 * will contribute to the overall trajectory using this identification key.
	 */
	public final String getMotionID() {
		return m_motionID;
	}

	public final void setMotionID(String value) {
		throwIfFrozen();
		m_motionID=  value;
	}

	/**
	 * Gets or sets the launch state for this {@link SegmentPropagator}.
	 * The location specified by the {@link #getMotionID()} motion is the launch location for the segment propagator.
	 */
	public final ITimeBasedState getLaunchState() {
		return m_launchState;
	}

	public final void setLaunchState(ITimeBasedState value) {
		throwIfFrozen();
		m_launchState = value;
	}
	
	/**
	 * Gets or sets the burnout state for this {@link SegmentPropagator}.
	 * This parameter is used to set the position of the burnout. The date for the burnout is the {@link JulianDate} of the state.
	 */
	public final ITimeBasedState getBurnoutState() {
		return m_burnoutState;
	}

	public final void setBurnoutState(ITimeBasedState value) {
		throwIfFrozen();
		m_burnoutState = value;
	}

	/**
	 * Gets or sets the central body at launch.
	 */
	public final CentralBody getCentralBody() {
		return m_centralBody;
	}

	public final void setCentralBody(CentralBody value) {
		throwIfFrozen();
		m_centralBody = value;
	}

	/**
	 * Gets or sets the number of sample points to generate for motion interpolation.
	 */
	public final int getNumberOfSamplePoints() {
		return m_numberOfSamplePoints;
	}

	public final void setNumberOfSamplePoints(int value) {
		throwIfFrozen();
		m_numberOfSamplePoints = value;
	}

	/**
	 * Gets or sets the reference frame to use in defining the burnout velocity vector.
	 */
	@Nonnull
	public final SimpleAscentPropagatorBurnoutVelocityFrame getBurnoutVelocityFrame() {
		return m_burnoutVelocityFrame;
	}

	public final void setBurnoutVelocityFrame(@Nonnull SimpleAscentPropagatorBurnoutVelocityFrame value) {
		throwIfFrozen();
		m_burnoutVelocityFrame = value;
	}

	/**
	 * Gets or sets the ascent type.
	 */
	@Nonnull
	public final SimpleAscentPropagatorAscentType getAscentType() {
		return m_ascentType;
	}

	public final void setAscentType(@Nonnull SimpleAscentPropagatorAscentType value) {
		throwIfFrozen();
		m_ascentType = value;
	}

	/**
	 * Gets or sets the expression for the burnout velocity azimuth (see {@link #getBurnoutVelocityFrame()}).
	 */
	public final ValueDefinition<Double> getBurnoutVelocityAzimuth() {
		return m_burnoutVelAzimuth;
	}

	public final void setBurnoutVelocityAzimuth(ValueDefinition<Double> value) {
        throwIfFrozen();
        m_burnoutVelAzimuth = value;
	}

	/**
	 * Gets or sets the expression for the burnout flight path angle (see {@link #getBurnoutVelocityFrame()}).
	 */
	public final ValueDefinition<Double> getBurnoutFlightPathAngle() {
		return m_burnoutVelocityFlightPathAngle;
	}

	public final void setBurnoutFlightPathAngle(ValueDefinition<Double> value) {
		throwIfFrozen();
        m_burnoutVelocityFlightPathAngle = value;
	}

	/**
	 * Gets or sets the motion order for the specified motion ID.
	 */
	public final int getOrder() {
		return m_order;
	}

	public final void setOrder(int value) {
		throwIfFrozen();
		m_order = value;
	}

	/**
	 * Gets or sets the expression for burnout velocity magnitude.
	 */
	public final ValueDefinition<Double> getBurnoutVelocityMagnitude() {
		return m_burnoutVelocityMagnitude;
	}

	public final void setBurnoutVelocityMagnitude(ValueDefinition<Double> value) {
		throwIfFrozen();
		m_burnoutVelocityMagnitude = value;
	}

	/**
	 * Gets or sets the expression for the initial acceleration.
	 */
	public final ValueDefinition<Double> getInitialAcceleration() {
        return m_initialAcceleration;
	}

	public final void setInitialAcceleration(ValueDefinition<Double> value) {
		throwIfFrozen();
        m_initialAcceleration = value;
	}

	/**
	 * Gets if all the elements of the previous segment should be passed to the next segment.
	 */
	@Override
	public boolean getPassAllElementsToNextSegment() {
		// The launch segment passes on only what it produces, not every element of the previous
		// segment.
		return false;
	}

	/**
	 * Creates a {@link SegmentPropagator} from the current configuration.
	 * @param group The evaluator group that downstream code will attach to.
	 * @param previousSegment The segment before this one, in which the element adapter for the motion is looked up
	 * when this segment has none; may be null.
	 * @return A new propagator for this segment.
	 */
	protected SegmentPropagator createSegmentPropagator(EvaluatorGroup group, SegmentDefinition previousSegment) {
		if (group == null) {
			throw new ArgumentNullException("group");
		}
		validateSegmentProperties();
		LaunchPropagator propagator = new LaunchPropagator(previousSegment, this, group);
		propagator.addPropagationFinishedEvent(PropagationFinishedEvent.get());
		return propagator;
	}

	private static final class LaunchPropagator extends SegmentPropagator {
		/**
		 * Initializes a new instance of the {@link LaunchPropagator} class.
		 * @param previousSegment The segment before this one, in which the element adapter is looked up; may be null.
		 * @param segmentDefinition The launch segment to associate with this propagator.
		 * @param group The evaluator group used to create the evaluators.
		 */
		public LaunchPropagator(SegmentDefinition previousSegment, @Nonnull BasicLaunchSegment segmentDefinition, @Nonnull EvaluatorGroup group) {
			super(previousSegment, segmentDefinition, group);
			
			m_step = segmentDefinition.getStep();
			setOriginalConfiguration(new BasicLaunchSegmentConfiguration(segmentDefinition.getLaunchState(), segmentDefinition.getBurnoutState()));
			
			m_burnoutVelAzimuthEvaluator = segmentDefinition.getBurnoutVelocityAzimuth().getEvaluator(group);
			m_burnoutVelocityMagnitudeEvaluator = segmentDefinition.getBurnoutVelocityMagnitude().getEvaluator(group);
			m_burnoutHfpAngleEvaluator = segmentDefinition.getBurnoutFlightPathAngle().getEvaluator(group);
			m_initialAccelerationEvaluator = segmentDefinition.getInitialAcceleration().getEvaluator(group);
			m_order = segmentDefinition.getOrder();
			m_ascentType = segmentDefinition.getAscentType();
			m_burnoutVelocityFrame = segmentDefinition.getBurnoutVelocityFrame();
			// The central body is cloned so that later changes to the segment definition do not
			// reach a propagator that already exists.
			m_centralBody = (CentralBody)segmentDefinition.getCentralBody().clone(new CopyContext());
			m_motionID = segmentDefinition.getMotionID();
			m_numberOfSamplePoints = segmentDefinition.getNumberOfSamplePoints();
			
			// Look up the element adapter for the motion.
			StateElementAdapterDefinition elementInState = segmentDefinition.getElementAdapter(segmentDefinition.getMotionID());

			// If the launch segment has no adapter for the motion, look in the previous segment.
			if (elementInState == null && previousSegment != null) {
				elementInState = previousSegment.getElementAdapter(segmentDefinition.getMotionID());
			}
			
			if (elementInState != null) {
				ReferenceFrameAdapter referenceFramedElement = elementInState instanceof ReferenceFrameAdapter ? (ReferenceFrameAdapter)elementInState : null;
				if (referenceFramedElement != null) {
					// The adapter converts the motion into the central body's fixed frame. The
					// element must be defined with a reference frame; otherwise construction
					// fails.
					m_toFixedFrameAdapter = new ReferenceFrameAdapter(segmentDefinition.getMotionID(), segmentDefinition.getCentralBody().getFixedFrame()).getAdapter(elementInState, group);
				}
				else {
					throw new IllegalStateException(Localization.noAdapterDefinitionForElement(segmentDefinition.getMotionID()));
				}
			}
			else {
				throw new IllegalStateException(Localization.noAdapterDefinitionForElement(segmentDefinition.getMotionID()));
			}
		}
		
		/**
		 * Creates a deep copy of this instance.
		 * @param other The object to be cloned.
		 * @param context Maintains a list of objects that are already copied. Do not enter values for this parameter.
		 */
		private LaunchPropagator(@Nonnull LaunchPropagator other, @Nonnull CopyContext context) {
			super(other, context);
			m_step = other.m_step;
			// The copy constructor copies the evaluators and adapter first, then remaps them
			// through the copy context.
			m_toFixedFrameAdapter = other.m_toFixedFrameAdapter;
			m_burnoutVelAzimuthEvaluator = other.m_burnoutVelAzimuthEvaluator;
			m_burnoutVelocityMagnitudeEvaluator = other.m_burnoutVelocityMagnitudeEvaluator;
			m_burnoutHfpAngleEvaluator = other.m_burnoutHfpAngleEvaluator;
			m_initialAccelerationEvaluator = other.m_initialAccelerationEvaluator;
			m_order = other.m_order;
			m_ascentType = other.m_ascentType;
			m_burnoutVelocityFrame = other.m_burnoutVelocityFrame;
			m_centralBody = context.updateReference(other.m_centralBody);
			m_motionID = other.m_motionID;
			m_numberOfSamplePoints = other.m_numberOfSamplePoints;
			updateEvaluatorReferences(context);
		}

		/**
		 * Update element reference evaluators.
		 * @param context Maintains a list of objects that are already copied. Do not enter values for this parameter.
		 */
		private void updateEvaluatorReferences(CopyContext context) {
			m_initialAccelerationEvaluator = context.updateReference(m_initialAccelerationEvaluator);
			m_burnoutVelAzimuthEvaluator = context.updateReference(m_burnoutVelAzimuthEvaluator);
			m_burnoutVelocityMagnitudeEvaluator = context.updateReference(m_burnoutVelocityMagnitudeEvaluator);
			m_burnoutHfpAngleEvaluator = context.updateReference(m_burnoutHfpAngleEvaluator);
			m_toFixedFrameAdapter = context.updateReference(m_toFixedFrameAdapter);
		}

		/**
		 * This is the implementation of {@link SegmentPropagator#clone(CopyContext)}, which allows a polymorphic
		 * caller to clone an instance of this type.
		 * @param context Maintains a list of objects that are already copied. Do not enter values for this parameter.
		 */
		public Object clone(CopyContext context) {
			return new LaunchPropagator(this, context);
		}

		/**
		 * Propagates the trajectory to the specified date.
		 * @param date The {@link JulianDate} at which the {@link ITimeBasedState} is requested.
		 * @param results Results from which to propagate.
		 * @return The state, or null if the date is outside the computed ephemeris.
		 */
		@Override
		public ITimeBasedState propagateTo(SegmentResults results, @Nonnull JulianDate date) {
			if (results == null) {
				throw new ArgumentNullException("results");
			}

			// Only dates inside the computed ephemeris are interpolated; any other date returns
			// null. Every element except the date and the motion is taken from the first ephemeris
			// state.
			if (results.getTimeIntervalOfEntireComputedEphemeris().contains(date)) {
				LagrangePolynomialApproximation interpolationAlgorithm = new LagrangePolynomialApproximation();
				TranslationalMotionInterpolator interpolator = new TranslationalMotionInterpolator();
				interpolator.setInterpolationAlgorithm(interpolationAlgorithm);
				// A degree-7 Lagrange fit needs eight samples, so very short ephemerides give
				// fewer points than the degree asks for.
				interpolator.setDegree(7);
				interpolator.setData(results.getDateMotionCollectionOfOverallTrajectory(m_motionID));
				MotionEvaluator1 interpolatedMotionEvaluator = interpolator.getEvaluator();
				ITimeBasedState state = (ITimeBasedState)results.getEntireComputedEphemeris().get(0).clone(new CopyContext());
				state.setCurrentDate(date);
				state.modifyMotion(m_motionID, interpolatedMotionEvaluator.evaluate(date, m_order));
				return state;
			}
			return null;
		}

		/**
		 * Propagates the trajectory through the specified {@link SegmentConfiguration}.
		 * @param results Accumulated results.
		 * @param configuration The {@link BasicLaunchSegmentConfiguration} to use in propagation. If null, 
		 * the original configuration is used.
		 * @param progressTracker Used to track the progress of the 
		 * propagation calculation and to notify the host when the 
		 * progress changes.
		 * @return The results of the propagation.
		 */
		@Nonnull
		protected SegmentResults propagateSegment(SegmentListResults results, SegmentConfiguration configuration, ITrackCalculationProgress progressTracker) {
			//results and progress tracker can be ignored.

			if (getPropagationDirection() == IntegrationSense.DECREASING) {
				throw new IllegalStateException(Localization.getCannotPropagateBackwards());
			}

			SegmentConfiguration usedConfiguration;

			if (configuration == null)
			{
				if (getOriginalConfiguration() == null)
				{
					throw new IllegalStateException(Localization.getNullPropagationConfiguration());
				}
				usedConfiguration = getOriginalConfiguration();
			}
			else
			{
				usedConfiguration = configuration;
			}

			BasicLaunchSegmentConfiguration segmentConfig = usedConfiguration instanceof BasicLaunchSegmentConfiguration ? (BasicLaunchSegmentConfiguration)usedConfiguration : null;
			ITimeBasedState dynamicInitial = null;
			
			if (segmentConfig == null)
			{
				throw new IllegalStateException(Localization.getInvalidConfigurationTypeToLaunchSegment());
			}
			
			ITimeBasedState launchState = segmentConfig.getLaunchState();
			
			if (segmentConfig.getDefaultInitialState() == null) {
				if (launchState == null) {
					throw new ArgumentException(Localization.getNoInitialState());
				}
				dynamicInitial = (ITimeBasedState)launchState.clone(new CopyContext());
				// The launch state's motion is converted into the central body's fixed frame in
				// place. Later steps read positions as fixed-frame Cartesian values.
				m_toFixedFrameAdapter.modifyElementInState(dynamicInitial, dynamicInitial);
			}
			else {
				dynamicInitial = (ITimeBasedState)segmentConfig.getDefaultInitialState().clone(new CopyContext());
				// When a default initial state is set, it takes precedence over the configured
				// launch state. Its motion is written into the copy in fixed-frame form.
				m_toFixedFrameAdapter.modifyElementInState(segmentConfig.getDefaultInitialState(), dynamicInitial);
			}

			BasicLaunchSegmentResults ans = new BasicLaunchSegmentResults(this);
			
			ITimeBasedState burnoutState = segmentConfig.getBurnoutState();
			if (burnoutState == null) {
				throw new ArgumentException(Localization.getNoFinalState());
			}
			// The burnout state is copied so that the fixed-frame conversion never changes the
			// configuration's own state.
			ITimeBasedState fixedBurnoutState = (ITimeBasedState)burnoutState.clone(new CopyContext());
			m_toFixedFrameAdapter.modifyElementInState(burnoutState, fixedBurnoutState);
			
			// Add missing identifiers to the results.
			for (String identifier : dynamicInitial.getAvailableElements()) {
				if (!ans.getIdentifiers().contains(identifier)) {
					ans.getIdentifiers().add(identifier);
				}
			}

			// The results hold a copy of the configuration, so later changes to the configuration
			// do not alter these results.
			ans.setConfiguration((SegmentConfiguration)usedConfiguration.clone(new CopyContext()));
			ans.setInitialState(dynamicInitial);

			for (ITimeBasedState state : evaluate(dynamicInitial, fixedBurnoutState, ans)) {
				ans.addEphemerisPoint(state);
			}

			return ans;
		}

		@Nonnull
		private ArrayList<ITimeBasedState> evaluate(@Nonnull ITimeBasedState initialState, @Nonnull ITimeBasedState finalState, BasicLaunchSegmentResults ans) {
			// The evaluators are read again on every propagation, so changes to the expressions
			// take effect without rebuilding the propagator.
			m_initialAcceleration = m_initialAccelerationEvaluator.evaluate();
			m_burnoutVelAzimuth = m_burnoutVelAzimuthEvaluator.evaluate();
			m_burnoutVelocityMagnitude = m_burnoutVelocityMagnitudeEvaluator.evaluate();
			m_burnoutHfpAngle = m_burnoutHfpAngleEvaluator.evaluate();
			Motion1 burnoutMotion = finalState.getMotion(m_motionID);
			Cartesian burnoutPosition = (Cartesian)burnoutMotion.getValue();
			// Launch and burnout positions are converted to cartographic form on the central
			// body's shape. This relies on both states having already been converted to the fixed
			// frame in propagateSegment.
			m_burnout = m_centralBody.getShape().cartesianToCartographic(burnoutPosition);
			m_launch = m_centralBody.getShape().cartesianToCartographic((Cartesian)initialState.getMotion(m_motionID).getValue());
			m_launchEpoch = initialState.getCurrentDate();
			JulianDate stopDate = finalState.getCurrentDate();
			
			EventHandler<SimpleAscentPropagatorWarnings> warningsHandler = new EventHandler<SimpleAscentPropagatorWarnings>() {
				@Override
				public void invoke(Object sender, SimpleAscentPropagatorWarnings e) {
					if (e.getFinalFlightPathAngleMismatch()) {
						ans.setFinalFlightPathAngleMismatch(true);
					}
					if (e.getUnableToMeetConditionsWithSetInitialAcceleration()) {
						ans.setUnableToMeetConditionsWithSetInitialAcceleration(true);
					}
					if (e.getVelocityDiscontinuityAtBurnout()) {
						ans.setVelocityDiscontinuityAtBurnout(true);
					}
				}
			};
			
			SimpleAscentPropagator propagator = new SimpleAscentPropagator();

			//set up the propagator
			propagator.setOrder(m_order);
			propagator.setCentralBody(m_centralBody);
			propagator.setInitialAcceleration(m_initialAcceleration);
			propagator.setAscentType(m_ascentType);
			propagator.setBurnoutVelocityFrame(m_burnoutVelocityFrame);
			propagator.setNumberOfSamplePoints(m_numberOfSamplePoints);
			propagator.setBurnoutVelocityAzimuth(m_burnoutVelAzimuth);
			propagator.setBurnoutVelocityMagnitude(m_burnoutVelocityMagnitude);
			propagator.setBurnoutVelocityFightPathAngle(m_burnoutHfpAngle);
			propagator.setBurnoutPosition(m_burnout);
			propagator.setLaunchPosition(m_launch);
			propagator.setLaunchEpoch(m_launchEpoch);
			propagator.setBurnoutEpoch(stopDate);

			// The warning handler is attached only for the sampling below and detached afterward.
			// Each warning flag can only be turned on in the results; it is never cleared.
			propagator.addWarningsHandler(warningsHandler);
			
			DateMotionCollection1 launchTimeHistory = new DateMotionCollection1();
			EvaluatorGroup evaluatorGroup = new EvaluatorGroup();
			// The nested finally blocks dispose of the evaluator and its group even when sampling
			// throws. The warning handler is removed only after a normal return.
			try {
				MotionEvaluator1 motionEvaluator = propagator.getEvaluator(evaluatorGroup);
				try {
					// Samples run from launch to burnout inclusive in fixed steps; if the step
					// does not divide the interval evenly, the last sample falls before the
					// burnout date, not on it. Example: a 100 s span with a 30 s step gives
					// samples at 0, 30, 60 and 90 s.
					for (JulianDate epoch = m_launchEpoch; JulianDate.lessThanOrEqual(epoch, stopDate); epoch = JulianDate.add(epoch, m_step)) {
						launchTimeHistory.add(epoch, motionEvaluator.evaluate(epoch, m_order));
					}
				}
				finally {
					DisposeHelper.dispose(motionEvaluator);
				}
			}
			finally {
				DisposeHelper.dispose(evaluatorGroup);
			}
			
			propagator.removeWarningsHandler(warningsHandler);
			
			ArrayList<ITimeBasedState> stateCollection = new ArrayList<ITimeBasedState>();
			
			List<JulianDate> dateCollection = launchTimeHistory.getDates();
			List<Motion1> motionCollection = launchTimeHistory.getMotions();
			
			CopyContext copyContext = new CopyContext();
			// The loop skips the last sample: the final state is rebuilt below so its velocity
			// matches the requested burnout values instead of the raw interpolated sample.
			for (int i = 0; i < launchTimeHistory.getCount() - 1; ++i) {
				ITimeBasedState newState = (ITimeBasedState)initialState.clone(copyContext);
				newState.setCurrentDate(dateCollection.get(i));
				newState.modifyMotion(m_motionID, motionCollection.get(i));
				stateCollection.add(newState);
			} 

			//add the state which is used by next segment
			if (m_burnoutVelocityFrame == SimpleAscentPropagatorBurnoutVelocityFrame.FIXED_FRAME) {
				ITimeBasedState newState = (ITimeBasedState)initialState.clone(copyContext);
				// The last sample's date is used, which can fall before the burnout date when the
				// step does not divide the interval evenly.
				newState.setCurrentDate(dateCollection.get(launchTimeHistory.getCount() - 1));
				Motion1 modifiedMotion = new Motion1();
                Cartesian collinearBurnoutVelocity = (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).getFirstDerivative();
                double fixedMagnitudeSquared = collinearBurnoutVelocity.getMagnitudeSquared();
                // The fixed-frame burnout velocity keeps the direction of the propagated velocity
                // but takes its length from the evaluated burnout magnitude. Example: a velocity
                // of (3, 4, 0) with magnitude 10 becomes (6, 8, 0). A zero velocity stays zero
                // rather than dividing by zero.
                Cartesian collinearVector = fixedMagnitudeSquared == 0.0 ? Cartesian.getZero() : Cartesian.multiply(Cartesian.divide(collinearBurnoutVelocity, Math.sqrt(fixedMagnitudeSquared)), m_burnoutVelocityMagnitude);
				// The rebuilt motion is shaped by the order of the first sample, so it has at most
				// four entries. Derivatives above the first are copied from the last sample
				// unchanged.
				if (motionCollection.get(0).getOrder() < 1) {
					modifiedMotion = new Motion1(new Cartesian[] { (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).getValue() });
				}
				if (motionCollection.get(0).getOrder() == 1) {
					modifiedMotion = new Motion1(new Cartesian[] { (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).getValue(), collinearVector });
				}
				if (motionCollection.get(0).getOrder() == 2) {
					modifiedMotion = new Motion1(new Cartesian[] { (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).getValue(), collinearVector, (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).get(2)});
				}
				if (motionCollection.get(0).getOrder() > 2) {
					modifiedMotion = new Motion1(new Cartesian[] { (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).getValue(), collinearVector, (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).get(2), (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).get(3)});
				}
				newState.modifyMotion(m_motionID, modifiedMotion);
				stateCollection.add(newState);
			}
			else { 
				// In the inertial case, the burnout motion is rebuilt from the fixed-frame burnout
				// position and the evaluated magnitude, flight path angle and azimuth. The
				// first-order frame transformation at the burnout date provides the frame rotation
				// this conversion uses.
				Motion1 motion = SimpleAscentPropagator.mixedFixedPositionAndInertialVelocityToMotionFixed(m_burnout.isAtPole(1e-10), GeometryTransformer.getReferenceFrameTransformation(m_centralBody.getInertialFrame(), m_centralBody.getFixedFrame()).evaluate(stopDate, 1), burnoutPosition, m_burnoutVelocityMagnitude, m_burnoutHfpAngle, m_burnoutVelAzimuth);
				ITimeBasedState newState = (ITimeBasedState)initialState.clone(copyContext);
				newState.setCurrentDate(dateCollection.get(launchTimeHistory.getCount() - 1));
				Motion1 modifiedMotion = new Motion1();
				if (motionCollection.get(0).getOrder() < 1) {
					modifiedMotion = new Motion1(new Cartesian[] { (Cartesian)motion.getValue() });
				}
				if (motionCollection.get(0).getOrder() == 1) {
					modifiedMotion = new Motion1(new Cartesian[] { (Cartesian)motion.getValue(), (Cartesian)motion.getFirstDerivative() });
				}
				if (motionCollection.get(0).getOrder() == 2) {
					modifiedMotion = new Motion1(new Cartesian[] { (Cartesian)motion.getValue(), (Cartesian)motion.getFirstDerivative(), (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).get(2)});
				}
				if (motionCollection.get(0).getOrder() > 2) {
					modifiedMotion = new Motion1(new Cartesian[] { (Cartesian)motion.getValue(), (Cartesian)motion.getFirstDerivative(), (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).get(2), (Cartesian)motionCollection.get(launchTimeHistory.getCount() - 1).get(3)});
				}
				newState.modifyMotion(m_motionID, modifiedMotion);
				stateCollection.add(newState);
			}
			
			return stateCollection;
		}

		private String m_motionID;
		private CentralBody m_centralBody;
		@Nonnull
		private SimpleAscentPropagatorAscentType m_ascentType = SimpleAscentPropagatorAscentType.getDefault();
		private int m_numberOfSamplePoints;
		private int m_order;
		@Nonnull
		private SimpleAscentPropagatorBurnoutVelocityFrame m_burnoutVelocityFrame = SimpleAscentPropagatorBurnoutVelocityFrame.getDefault();
		@Nonnull
		private Duration m_step = new Duration();
		@Nonnull
		private JulianDate m_launchEpoch = new JulianDate();
		@Nonnull
		private Cartographic m_launch = new Cartographic();
		@Nonnull
		private Cartographic m_burnout = new Cartographic();
		private double m_initialAcceleration;
		private double m_burnoutVelocityMagnitude;
		private double m_burnoutHfpAngle;
		private double m_burnoutVelAzimuth;
		private ValueEvaluator<Double> m_initialAccelerationEvaluator;
		private ValueEvaluator<Double> m_burnoutVelAzimuthEvaluator;
		private ValueEvaluator<Double> m_burnoutVelocityMagnitudeEvaluator;
		private ValueEvaluator<Double> m_burnoutHfpAngleEvaluator;
		private StateElementAdapter m_toFixedFrameAdapter;
	}

	/**
	 * Validates that all necessary properties are set on this segment before creating a 
	 * propagator or a pre-launch sequence.
	 */	
	private final void validateSegmentProperties()
	{
        // The step must be positive; a zero step would stop the sampling loop from advancing.
        PropertyInvalidException.validateGreaterThanZero(getStep().getTotalSeconds(), "Step");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateGreaterThanZero(getNumberOfSamplePoints(), "NumberOfSamplePoints");
        if (StringHelper.isNullOrEmpty(getMotionID()))
        {
        	throw new PropertyInvalidException("MotionID", PropertyInvalidException.PropertyMustBeSet);
        }
        PropertyInvalidException.validateNonNull(getInitialAcceleration(), "InitialAcceleration");
        PropertyInvalidException.validateNonNull(getBurnoutVelocityMagnitude(), "BurnoutVelocityMagnitude");
        
		// The flight path angle and azimuth are checked only for the inertial frame. In the
		// fixed-frame case, burnout direction comes from the propagated velocity.
		if (getBurnoutVelocityFrame() == SimpleAscentPropagatorBurnoutVelocityFrame.INERTIAL_FRAME)
		{
			PropertyInvalidException.validateNonNull(getBurnoutFlightPathAngle(), "BurnoutFlightPathAngle");
			PropertyInvalidException.validateNonNull(getBurnoutVelocityAzimuth(), "BurnoutVelocityAzimuth");
		}
	}

	/**
	 * Occurs after any propagation completes.
	 */
	public void addPropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value) {
		// This is a compare-and-set retry loop, so concurrent add or remove calls never lose a
		// handler.
		for (;;) {
			EventHandler<SegmentPropagationEventArgs> oldValue = PropagationFinishedEvent.get();
			EventHandler<SegmentPropagationEventArgs> newValue = EventHandler.combine(oldValue, value);
			if (PropagationFinishedEvent.compareAndSet(oldValue, newValue)) {
				break;
			}
		}
	}
	
	public void removePropagationFinishedEvent(EventHandler<SegmentPropagationEventArgs> value) {
		for (;;) {
			EventHandler<SegmentPropagationEventArgs> oldValue = PropagationFinishedEvent.get();
			EventHandler<SegmentPropagationEventArgs> newValue = EventHandler.remove(oldValue, value);
			if (PropagationFinishedEvent.compareAndSet(oldValue, newValue)) {
				break;
			}
		}
	}
	
	private final AtomicReference<EventHandler<SegmentPropagationEventArgs>> PropagationFinishedEvent = new AtomicReference<EventHandler<SegmentPropagationEventArgs>>();

	@Nonnull
	private Duration m_step = new Duration();
	private String m_motionID;
	private ITimeBasedState m_launchState;
	private ITimeBasedState m_burnoutState;
	private int m_order;
	private ValueDefinition<Double> m_initialAcceleration;
	private ValueDefinition<Double> m_burnoutVelocityMagnitude;
	private ValueDefinition<Double> m_burnoutVelocityFlightPathAngle;
	private ValueDefinition<Double> m_burnoutVelAzimuth;
	@Nonnull
	private SimpleAscentPropagatorAscentType m_ascentType = SimpleAscentPropagatorAscentType.getDefault();
	private int m_numberOfSamplePoints;
	private CentralBody m_centralBody;
	@Nonnull
	private SimpleAscentPropagatorBurnoutVelocityFrame m_burnoutVelocityFrame = SimpleAscentPropagatorBurnoutVelocityFrame.getDefault();
}
