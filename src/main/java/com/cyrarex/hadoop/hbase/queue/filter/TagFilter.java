/*
 * A scan filter that keeps a cell only when one of its cell tags, read as a string, is in the
 * given set; a cell with no tags is skipped.
 */
package com.cyrarex.hadoop.hbase.queue.filter;

import java.util.Iterator;
import java.util.Set;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.Tag;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Keeps only the cells that carry at least one of the given tags.
 */
public class TagFilter extends FilterBase {
  private final Set<String> tags;

  public TagFilter(Set<String> tags) {
    this.tags = tags;
  }

  @Override
  public ReturnCode filterKeyValue(Cell cell) {
    Iterator<Tag> tagIterator = CellUtil.tagsIterator(cell.getTagsArray(), cell.getTagsOffset(), cell.getTagsLength());
    while (tagIterator.hasNext()) {
      // Tag values are compared as decoded strings, so a set entry matches only a tag whose bytes
      // decode to exactly that text.
      if (tags.contains(Bytes.toString(tagIterator.next().getValue()))) {
        return ReturnCode.INCLUDE;
      }
    }
    return ReturnCode.SKIP;
  }
}
