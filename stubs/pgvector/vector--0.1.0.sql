-- Stand-in for pgvector, written in SQL only: type `vector` over the text form '[1,2,3]',
-- the cosine-distance operator `<=>` and vector_dims(). No index access methods (hnsw/ivfflat).
\echo Use "CREATE EXTENSION vector" to load this file. \quit

-- '[1,2,3]' -> '{1,2,3}'::float8[] (raises on a malformed number)
CREATE FUNCTION vector_text_to_float8(t text) RETURNS float8[]
    LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE
    AS $$ SELECT string_to_array(btrim(t, E' \t\r\n[]'), ',')::float8[] $$;

-- The value is kept as given, so it reads back as '[0.1,0.2]'.
CREATE DOMAIN vector AS text
    CHECK (VALUE ~ '^\s*\[[^][]*\]\s*$' AND cardinality(vector_text_to_float8(VALUE)) > 0);

CREATE FUNCTION vector_dims(v vector) RETURNS integer
    LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE
    AS $$ SELECT cardinality(vector_text_to_float8(v)) $$;

CREATE FUNCTION cosine_distance(a vector, b vector) RETURNS float8
    LANGUAGE plpgsql IMMUTABLE STRICT PARALLEL SAFE AS $$
DECLARE
    x float8[] := vector_text_to_float8(a);
    y float8[] := vector_text_to_float8(b);
    dot float8; nx float8; ny float8;
BEGIN
    IF cardinality(x) <> cardinality(y) THEN
        RAISE EXCEPTION 'different vector dimensions % and %', cardinality(x), cardinality(y);
    END IF;
    SELECT sum(x[i] * y[i]), sum(x[i] * x[i]), sum(y[i] * y[i]) INTO dot, nx, ny
        FROM generate_subscripts(x, 1) AS i;
    IF nx = 0 OR ny = 0 THEN
        RETURN 'NaN'::float8;
    END IF;
    RETURN 1 - greatest(-1, least(1, dot / sqrt(nx * ny)));
END $$;

CREATE OPERATOR <=> (
    LEFTARG = vector, RIGHTARG = vector,
    FUNCTION = cosine_distance, COMMUTATOR = <=>
);
