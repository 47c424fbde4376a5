package agi.foundation.segmentpropagation;

import agi.foundation.ComponentLibrary;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.CartesianParameter;
import agi.foundation.geometry.ParameterizedPoint;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.Scalar;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IThreadAware;

import javax.annotation.Nonnull;

/**
 * Stores user-specified information for segment maneuvers.
 */
public class ImpulsiveManeuverInformation extends DefinitionalObject implements IThreadAware
{
  /**
   * Set in every constructor, either newly built or taken through the copy context.
   */
  private ParameterizedPoint m_parameterizedPoint;

    /**
     * Initializes a new instance of the ImpulsiveManeuverInformation class.
     */
    public ImpulsiveManeuverInformation()
    {
        // The license check runs before any state is built. Every public constructor reaches it by
        // chaining, but the copy constructor does not pass through here.
        ComponentLibrary.getSegmentPropagation().validateLicense();

        // Initialize inner parameterized point
        m_parameterizedPoint = new ParameterizedPoint(new CartesianParameter(), new ReferenceFrame(Point.getRoot(), Axes.getRoot()));
    }

    /**
     * Initializes a new instance of the ImpulsiveManeuverInformation class.
     *
     * @param propagationElementIdentification The segment propagation element identification associated with this maneuver information
     * @param deltaV The delta V quantity
     * @param orientation The orientation of the delta V
     * @param fuelMassIdentification The fuel mass identification
     * @param dryMassIdentification The dry mass identification
     * @param exhaustVelocity The exhaust velocity quantity
     * @param ifNotEnoughFuel Indicates the invalid fuel use behavior
     */
  public ImpulsiveManeuverInformation(String propagationElementIdentification, @Nonnull Cartesian deltaV, Axes orientation, String fuelMassIdentification, String dryMassIdentification , Scalar exhaustVelocity , @Nonnull InvalidFuelStateBehavior ifNotEnoughFuel)
    {
        // Chains through the orientation constructor, so the license check and point setup happen
        // once and orientation is stored before the fuel fields.
        this(propagationElementIdentification , deltaV, orientation);
        m_fuelMassIdentification = fuelMassIdentification;
        m_exhaustVelocity = exhaustVelocity;
        m_dryMassIdentification = dryMassIdentification;
        m_ifNotEnoughFuel = ifNotEnoughFuel;
    }

    /**
     * Initializes a new instance of the ImpulsiveManeuverInformation class.
     *
     * @param propagationElementIdentification The segment propagation element identification associated with this maneuver information
     * @param deltaV The delta V quantity
     * @param fuelMassIdentification The fuel mass identification
     * @param dryMassIdentification The dry mass identification
     * @param exhaustVelocity The exhaust velocity quantity
     * @param ifNotEnoughFuel Indicates the invalid fuel use behavior
     */
  public ImpulsiveManeuverInformation( String propagationElementIdentification, @Nonnull Cartesian deltaV, String fuelMassIdentification, String dryMassIdentification , Scalar exhaustVelocity , @Nonnull InvalidFuelStateBehavior ifNotEnoughFuel)
    {
        // Leaves orientation null, since the two-argument constructor never sets it.
        this(propagationElementIdentification , deltaV);
        m_fuelMassIdentification = fuelMassIdentification;
        m_exhaustVelocity = exhaustVelocity;
        m_dryMassIdentification = dryMassIdentification;
        m_ifNotEnoughFuel = ifNotEnoughFuel;
    }

    /**
     * Initializes a new instance of the ImpulsiveManeuverInformation class.
     *
     * @param propagationElementIdentification The segment propagation element identification associated with this maneuver information
     * @param deltaV The delta V quantity
     * @param orientation The orientation of the delta V
     */
  public ImpulsiveManeuverInformation(String propagationElementIdentification, @Nonnull Cartesian deltaV, Axes orientation)
    {
        this(propagationElementIdentification , deltaV);
        m_orientation = orientation;
    }

    /**
     * Initializes a new instance of the ImpulsiveManeuverInformation class.
     *
     * @param propagationElementIdentification The segment propagation element identification associated with this maneuver information
     * @param deltaV The delta V quantity
     */
  public ImpulsiveManeuverInformation(String propagationElementIdentification, @Nonnull Cartesian deltaV)

    {
        // Runs the license check and builds the inner point before the identification and
        // components are stored.
        this();

        // Store the propagation element identification
        m_propagationElementIdentification = propagationElementIdentification;

        // store the components of the delta V
        m_x = deltaV.getX();
        m_y = deltaV.getY();
        m_z = deltaV.getZ();
    }

    /**
     * Initializes a new instance of the ImpulsiveManeuverInformation class using another ImpulsiveManeuverInformation instance.
     * 
     * @param toCopy ImpulsiveManeuverInformation instance which needs to be copied.
     * @param context Copy context object
     */
  protected ImpulsiveManeuverInformation(@Nonnull ImpulsiveManeuverInformation toCopy, @Nonnull CopyContext context)
      {
        super(toCopy, context);
        m_fuelMassIdentification = toCopy.m_fuelMassIdentification;
        m_x = toCopy.m_x;
        m_y = toCopy.m_y;
        m_z = toCopy.m_z;
        m_dryMassIdentification = toCopy.m_dryMassIdentification;
        // Object references go through the copy context, while strings, doubles and the fuel
        // behavior are assigned directly.
        m_exhaustVelocity = context.updateReference(toCopy.m_exhaustVelocity);
        m_ifNotEnoughFuel = toCopy.m_ifNotEnoughFuel;
        m_propagationElementIdentification = toCopy.m_propagationElementIdentification;
        m_orientation = context.updateReference(toCopy.m_orientation);
        // The inner point is cloned unless the context already holds its copy, so setting the
        // copy's inner parameter leaves the original's point alone.
        m_parameterizedPoint = context.cloneIfNotMapped(toCopy.m_parameterizedPoint);
      }

    /**
     * Creates a duplicate of this object.
     * 
     * @param context Object managing the copy.
     * @return A duplicate.
     */
        public Object clone(CopyContext context)
        {
          return new ImpulsiveManeuverInformation(this, context);
        }

    /**
     * Determines whether the specified object is the same definition as the current object.
     * 
     * @param obj The object to compare with the current object.
     * @return True if the specified object is the same definition as the current object; otherwise, false.
     */
        protected final boolean checkForSameDefinition(DefinitionalObject obj)
    {
      ImpulsiveManeuverInformation other = obj instanceof ImpulsiveManeuverInformation ? (ImpulsiveManeuverInformation)obj : null;
      // Because other is typed ImpulsiveManeuverInformation, the final call binds to the overload
      // below, not back to this method, so it cannot recurse.
      return other != null && areSameDefinition(m_orientation, other.m_orientation) &&
        areSameDefinition(m_ifNotEnoughFuel, other.m_ifNotEnoughFuel) &&
        areSameDefinition(m_exhaustVelocity, other.m_exhaustVelocity) &&
        areSameDefinition(m_fuelMassIdentification, other.m_fuelMassIdentification) &&
        areSameDefinition(m_dryMassIdentification, other.m_dryMassIdentification) &&
        areSameDefinition(m_ifNotEnoughFuel, other.m_ifNotEnoughFuel) &&
        areSameDefinition(m_propagationElementIdentification, other.m_propagationElementIdentification) &&
        areSameDefinition(m_x, other.m_x) &&
        areSameDefinition(m_y, other.m_y) &&
        areSameDefinition(m_z, other.m_z) &&
        checkForSameDefinition(other);
    }

    /**
     * Derived classes should implement this method to check for basic type and base class fields equality.
     *
     * @param other The object to compare with the current object.
     * @return True if the specified object is exactly of this type; otherwise, false.
     */
    protected boolean checkForSameDefinition(ImpulsiveManeuverInformation other)
    {
        // Requires the exact runtime class, so a subclass instance never matches unless the
        // subclass overrides this overload.
        return other != null && other.getClass() == ImpulsiveManeuverInformation.class;
    }
    /**
     * Returns a hash code for this instance.
     * 
     * @return A computed hash code that matches any other instances of this type that would return true if passed to checkForSameDefinition(DefinitionalObject).
     */
    @Override
    protected  int computeCurrentDefinitionHashCode()
{
      // Hashes the same fields that checkForSameDefinition compares, so equal definitions give
      // equal hash codes.
      return HashCode.combine(new int[] {
                                1290534723,
                                super.computeCurrentDefinitionHashCode(),
                                getDefinitionHashCode(m_z), 
                                getDefinitionHashCode(m_y), 
                                getDefinitionHashCode(m_x), 
                                getDefinitionHashCode(m_propagationElementIdentification), 
                                getDefinitionHashCode(m_orientation), 
                                getDefinitionHashCode(m_ifNotEnoughFuel), 
                                getDefinitionHashCode(m_fuelMassIdentification), 
                                getDefinitionHashCode(m_dryMassIdentification), 
                                getDefinitionHashCode(m_exhaustVelocity)
                             });
    }
    /**
     * Derived classes should enumerate their dependencies on types deriving from DefinitionalObject by implementing this
     * method and calling {@link DependencyEnumerator#enumerate(DefinitionalObject)} on each direct dependency.
     * 
     * @param dependencyEnumerator Enumerator managing the dependency enumeration
     */
    @Override
    public  void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
    {
        super.enumerateDependencies(dependencyEnumerator);
        // Only orientation and exhaust velocity are reported as dependencies.
        dependencyEnumerator.enumerate(m_orientation);
        dependencyEnumerator.enumerate(m_exhaustVelocity);
    }

    public final boolean getIsThreadSafe()
    {
        // Reports that one instance must not be used from several threads at once.
        return false;
    }

    public final Point getPropagationPoint()
    {
        // Returns the inner point itself, not a copy. It sits in a frame at the root point and
        // root axes, and its location comes from the inner parameter.
        return m_parameterizedPoint;
    }

    public final Axes getOrientation()
    {
        return m_orientation;
    }
    public final void setOrientation(Axes value)
    {
        // Rejects changes once the object is frozen; every setter below does the same.
        throwIfFrozen();
        m_orientation = value;
    }
    private  Axes m_orientation;

    public final CartesianParameter getInnerParameter()
    {
        return m_parameterizedPoint.getParameter();
    }
    public final void setInnerParameter(CartesianParameter value)
    {
        throwIfFrozen();
        // Replaces the parameter on the same inner point, so callers already holding
        // getPropagationPoint() see the new parameter.
        m_parameterizedPoint.setParameter(value);
    }

    public final String getPropagationElementIdentification()
    {
        return m_propagationElementIdentification;
    }
    public final void setPropagationElementIdentification(String value)
    {
        throwIfFrozen();
        m_propagationElementIdentification = value;
    }
    private  String m_propagationElementIdentification;

    @Nonnull
    public final Cartesian getDeltaV()
    {
        // Builds a new Cartesian on each call, so changing the result does not change this object;
        // use setDeltaV instead.
        return new Cartesian(getX(), getY(), getZ());
    }
    public final void setDeltaV(@Nonnull Cartesian value)
    {
        // Checked before any component changes, so a frozen instance is rejected without being
        // partly updated.
        throwIfFrozen();
        setX(value.getX());
        setY(value.getY());
        setZ(value.getZ());
    }

    public final double getX()
    {
      return m_x;
    }
    public final void setX(double value)
    {
      throwIfFrozen();
      m_x = value;
    }
  private  double m_x;

    public final double getY()
    {
      return m_y;
    }
    public final void setY(double value) 
    {
      throwIfFrozen();
      m_y = value;
    }
     private  double m_y;

    public final double getZ()
    {
      return m_z;
    }
    public final void setZ(double value)
    {
      throwIfFrozen();
      m_z = value;
    }
     private  double m_z;

    public final String getFuelMassIdentification()
    {
        return m_fuelMassIdentification;
    }
    public final void setFuelMassIdentification(String value)
    {
        throwIfFrozen();
        m_fuelMassIdentification = value;
    }
    private  String m_fuelMassIdentification;

    public final String getDryMassIdentification()
    {
        return m_dryMassIdentification;
    }
    public final void setDryMassIdentification(String value)
    {
        throwIfFrozen();
        m_dryMassIdentification = value;
    }
    private  String m_dryMassIdentification;

    public final Scalar getExhaustVelocity()
    {
        return m_exhaustVelocity;
    }
    public final void setExhaustVelocity(Scalar value)
    {
        throwIfFrozen();
        m_exhaustVelocity = value;
    }
    private  Scalar m_exhaustVelocity;

    @Nonnull
    public final InvalidFuelStateBehavior getInvalidFuelUseBehavior()
    {
        return m_ifNotEnoughFuel;
    }
    public final void setInvalidFuelUseBehavior(@Nonnull InvalidFuelStateBehavior value)
    {
        throwIfFrozen();
        m_ifNotEnoughFuel = value;
    }
        /**
         * Starts at the default behavior, so constructors that take no fuel arguments still leave
         * this non-null.
         */
        @Nonnull
    private  InvalidFuelStateBehavior m_ifNotEnoughFuel = InvalidFuelStateBehavior
      .getDefault();
}
