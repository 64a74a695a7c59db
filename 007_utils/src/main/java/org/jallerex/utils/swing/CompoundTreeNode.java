package org.jallerex.utils.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ListDecorator;

/**
 * A tree node containing a list of child nodes of the same type as
 * <code>this</code>.
 * <p>
 * 
 * @param <T>
 *            the type of the child nodes.
 */
public class CompoundTreeNode<T extends SimpleTreeNode> extends
    SimpleTreeNode<T>
{

  /**
   * The lazy list of children to be returned.
   */
  protected List<T> children;

  /**
   * A basic implementation of a list of children as a {@link ListDecorator}.
   */
  protected class ListImpl extends ListDecorator<T>
  {

    public ListImpl(ArrayList list)
    {
      super(list);
    }

    @Override
    public void add(int index, T element)
    {
      element.parent = CompoundTreeNode.this;
      super.add(index, element);
    }

    @Override
    public boolean add(T element)
    {
      element.parent = CompoundTreeNode.this;
      return super.add(element);
    }

    @Override
    public T remove(int index)
    {
      T element = super.remove(index);
      element.parent = null;
      return element;
    }

    @Override
    public boolean remove(Object o)
    {
      boolean removed = super.remove(o);
      if (removed) ((SimpleTreeNode) o).parent = null;
      return removed;
    }

    @Override
    public boolean addAll(Collection<? extends T> c)
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Abstract implementation of a lazy list of children, i.e. a list that need 
   * to be initialized on the first request.
   */
  protected abstract class LazyListImpl extends ListImpl
  {
    private boolean populated;

    public LazyListImpl(ArrayList list)
    {
      super(list);
    }

    @Override
    public int size()
    {
      if (!populated)
      {
        populated = true;
        populate();
      }
      return super.size();
    }

    @Override
    public Iterator<T> iterator()
    {
      if (!populated)
      {
        populated = true;
        populate();
      }
      return super.iterator();
    }

    @Override
    public T get(int index)
    {
      if (!populated)
      {
        populated = true;
        populate();
      }
      return super.get(index);
    }

    protected abstract void populate();
    
    public boolean isPopulated() {
      return populated;
    }
  }
  
  /**
   * Fast implementation of non-empty lazy lists.
   */
  protected abstract class ListImplNonEmpty extends LazyListImpl {
    public ListImplNonEmpty(ArrayList list) {
      super(list);
    }
    
    @Override
    public boolean isEmpty() {
      return false; // Considering non empty.
    }
  }

  /**
   * Creation method for the list of children. Subclasses may override it.
   *
   * @return the children.
   */
  protected List<T> createChildrenList()
  {
    if (this instanceof ICompoundTreeNode) return createListImpl();
    else return null;
  }

  /**
   * For convenience. Creates a basic implementation of the children list.
   *
   * @return a basic implementation of the list of children.
   */
  protected List<T> createListImpl()
  {
    return new ListImpl(new ArrayList<T>());
  }

  /**
   * Creates a new, uninitialized {@link CompoundTreeNode}. In other words, the
   * list of children is not initialized and the node is not attached to a
   * parent. Method {@link CompoundTreeNode#getChildren()} will
   * initialize a node when needed.
   */
  public CompoundTreeNode()
  {
  }

  /**
   * Create the node and attach it to the parent.
   */
  public CompoundTreeNode(T parent)
  {
    super(parent);
  }
  
  /**
   * @return <code>true</code> if the list of children was initialized.
   */
  public boolean isInitialized() {
    return children != null;
  }
  
  /**
   * Make it again not initialized. Children nodes are not touched. The list of
   * children is created again on the next request.
   */
  public void invalidate() {
    children = null;
  }

  @Override
  public List<? extends T> getChildren()
  {
    if (children == null)
    {
      children = createChildrenList();
      if (children == null) return Collections.emptyList();
    }
    return children;
  }
  
  public Iterable<T> getChildrenClosure(boolean reflexive) {
    return CollectionUtils.closureIterable((T) this, new CollectionUtils.Transformer<T, Iterable<T>>(){
      public Iterable<T> transform(T value)
      {
        return value.getChildren();
      }
    }, reflexive);
  }
}
