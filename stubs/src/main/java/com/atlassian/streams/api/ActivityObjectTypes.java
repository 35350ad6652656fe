// Stand-in for com.atlassian.streams.api.ActivityObjectTypes: makes activity object types within a namespace.
package com.atlassian.streams.api;

import java.net.URI;

public final class ActivityObjectTypes {
    private ActivityObjectTypes() {
    }

    public static TypeFactory newTypeFactory(String baseIri) {
        return new TypeFactory(baseIri);
    }

    public static final class TypeFactory {
        private final String baseIri;

        TypeFactory(String baseIri) {
            this.baseIri = baseIri;
        }

        public ActivityObjectType newType(final String key) {
            final URI iri = URI.create(baseIri + key);
            return new ActivityObjectType() {
                @Override
                public String key() {
                    return key;
                }

                @Override
                public URI iri() {
                    return iri;
                }

                @Override
                public String toString() {
                    return iri.toString();
                }
            };
        }
    }
}
