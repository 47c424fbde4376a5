package agi.foundation.geometry;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A reference frame: an origin point and a set of axes.
 */
public final class ReferenceFrame extends DefinitionalObject
{
    /**
     * Either field may be null: definition comparison treats two nulls as the same, and hashing
     * gives 0 for null.
     */
    private final Point m_origin;
    private final Axes m_axes;

    /**
     * Initializes a frame.
     * @param origin The origin of the frame.
     * @param axes The axes of the frame.
     */
    public ReferenceFrame(Point origin, Axes axes)
    {
        m_origin = origin;
        m_axes = axes;
    }

    private ReferenceFrame(@Nonnull ReferenceFrame existingInstance, @Nonnull CopyContext context)
    {
        super(existingInstance, context);
        // The context decides. A plain CopyContext gives the copy already mapped, or else the
        // original. CopyForAnotherThread clones an origin that is not thread-safe.
        m_origin = context.updateReference(existingInstance.m_origin);
        m_axes = context.updateReference(existingInstance.m_axes);
    }

    @Override
    public Object clone(CopyContext context)
    {
        return new ReferenceFrame(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Compared by definition rather than identity, so frames built on distinct but equal
        // points and axes are the same definition.
        return other instanceof ReferenceFrame && areSameDefinition(m_origin, ((ReferenceFrame) other).m_origin)
            && areSameDefinition(m_axes, ((ReferenceFrame) other).m_axes);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_origin), getDefinitionHashCode(m_axes));
    }

    /**
     * Gets the origin of the frame.
     */
    public Point getOrigin()
    {
        return m_origin;
    }

    /**
     * Gets the axes of the frame.
     */
    public Axes getAxes()
    {
        return m_axes;
    }
}
