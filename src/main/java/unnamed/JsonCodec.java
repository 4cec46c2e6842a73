/*
 * Contract for converting between a feed entry and a stored JSON object. The tests expect null,
 * not an exception, when either direction fails.
 */
package unnamed;

/**
 * Turns a stored JSON object into a feed entry and back.
 */
public interface JsonCodec {
    FeedEntry parseObject(Object json);

    Object serialize(FeedEntry item);
}
