package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;

import java.util.Collection;

/**
 * Static factory for criteria, and not meant to be instantiated.
 */
public final class Expression {
    private Expression() {
    }

    /**
     * eq
     *
     * @param property Resource
     * @param value Entity
     * @return Criterion
     */
    public static Criterion eq(Resource property, Entity value) {
        return new EqExpression(property, value);

    }

    /**
     * With a single value, the value's reachable superclass targets are also accepted, unlike
     * in(property, values[]).
     */
    public static Criterion inContext(Resource property, Entity value) {
        return new InExpression(property, value);
    }

    /**
     * in
     *
     * @param property Resource
     * @param values Entity[]
     * @return Criterion
     */
    public static Criterion in(Resource property, Entity values[]) {
        return new InExpression(property, values);
    }

    /**
     * The given collection is kept as is, so later changes to it affect evaluation.
     */
    public static Criterion in(Resource property, Collection values) {
        return new InExpression(property, values);

    }

    /**
     * isNull
     *
     * @param property Resource
     * @return Criterion
     */
    public static Criterion isNull(Resource property) {
        return new NullExpression(property);

    }

    /**
     * isNotNull
     *
     * @param property Resource
     * @return Criterion
     */
    public static Criterion isNotNull(Resource property) {
        return new NotNullExpression(property);

    }

    /**
     * and
     *
     * @param first Criterion
     * @param second Criterion
     * @return Criterion
     */
    public static Criterion and(Criterion first, Criterion second) {
        return new AndExpression(first, second);

    }

    /**
     * or
     *
     * @param first Criterion
     * @param second Criterion
     * @return Criterion
     */
    public static Criterion or(Criterion first, Criterion second) {
        return new OrExpression(first, second);

    }

    /**
     * not
     *
     * @param expression Criterion
     * @return Criterion
     */
    public static Criterion not(Criterion expression) {
        return new NotExpression(expression);

    }

    /**
     * alwaysTrue
     *
     * @return Criterion
     */
    public static Criterion alwaysTrue() {
        // Like Default() and the in variants, each call builds a new criterion whose reference
        // time is the moment of the call.
        return new TrueExpression();

    }

    public static Criterion Default() {
        return new DefaultExpression();

    }

}
