package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/**
 * A point whose position, with its derivatives, is the current value of a
 * {@link CartesianParameter}, expressed in a reference frame.
 */
public class ParameterizedPoint extends Point
{
    private CartesianParameter m_parameter;
    private ReferenceFrame m_referenceFrame;

    /**
     * Initializes a point.
     * @param parameter The parameter that holds the position.
     * @param referenceFrame The frame in which the position is expressed.
     */
    public ParameterizedPoint(CartesianParameter parameter, ReferenceFrame referenceFrame)
    {
        m_parameter = parameter;
        m_referenceFrame = referenceFrame;
    }

    /**
     * Initializes a copy of a point; the copy reads the same parameter.
     */
    protected ParameterizedPoint(@Nonnull ParameterizedPoint existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The parameter is shared, not copied, so setting its value moves this point and its
        // copies alike.
        m_parameter = existingInstance.m_parameter;
        m_referenceFrame = context.updateReference(existingInstance.m_referenceFrame);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ParameterizedPoint(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Parameters are compared by identity: two distinct parameters differ even while their
        // values agree, since values can change later.
        return other instanceof ParameterizedPoint && m_parameter == ((ParameterizedPoint) other).m_parameter
            && areSameDefinition(m_referenceFrame, ((ParameterizedPoint) other).m_referenceFrame);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_parameter), getDefinitionHashCode(m_referenceFrame));
    }

    /**
     * Gets the parameter that holds the position.
     */
    public final CartesianParameter getParameter()
    {
        return m_parameter;
    }

    /**
     * Sets the parameter that holds the position.
     */
    public final void setParameter(CartesianParameter value)
    {
        // A frozen point refuses changes to its definition.
        throwIfFrozen();
        m_parameter = value;
    }

    /**
     * Sets the frame in which the position is expressed.
     */
    public final void setReferenceFrame(ReferenceFrame value)
    {
        // A frozen point refuses changes to its definition.
        throwIfFrozen();
        m_referenceFrame = value;
    }

    /**
     * Gets an evaluator of the position in the root frame. It gives the derivatives that the
     * parameter's value holds, up to the order asked for.
     */
    @Override
    public MotionEvaluator1<Cartesian> getEvaluator(@Nonnull EvaluatorGroup group)
    {
        // Evaluators keep the parameter and frame of the moment they were built. A later
        // setParameter or setReferenceFrame does not reach them.
        final CartesianParameter parameter = m_parameter;
        // The target frame has getRoot() as origin and the root axes, so the result is in the root
        // frame.
        final MotionEvaluator1<KinematicTransformation> toRoot = GeometryTransformer.getReferenceFrameTransformation(m_referenceFrame,
                                                                                                                  new ReferenceFrame(getRoot(), Axes.getRoot()));
        return new MotionEvaluator1<Cartesian>(group)
        {
            @Override
            public Motion1<Cartesian> evaluate(@Nonnull JulianDate date, int order)
            {
                // The value is read on every call, not when the evaluator is built. The date does
                // not select it.
                final Motion1<Cartesian> position = parameter.getValue();
                // The order never exceeds what the parameter holds. Asking for order 2 of a
                // position with velocity (order 1) gives order 1.
                final int available = Math.min(order, position.getOrder());
                return toRoot.evaluate(date, available).getValue().transform(position, available);
            }

            @Override
            public Object clone(CopyContext context)
            {
                return this;
            }

            @Override
            public boolean getIsThreadSafe()
            {
                // It reports false because each call reads the parameter's current value, which
                // can be set in between.
                return false;
            }
        };
    }
}
