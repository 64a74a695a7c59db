/*
 * Draws a speech-bubble popup around one child component, with a tail whose tip sits at a given
 * point in the parent. validateData sizes the child to its preferred size and then calls
 * layoutBaloon. layoutBaloon builds the outline, flips it below the point when there is no room
 * above, slides it sideways to stay inside the parent, then sets this panel's bounds and keeps the
 * outline in local coordinates. paintComponent fills that outline with a soft shadow before the
 * children paint on top.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jallerex.utils.geom.geom2d.Arc;
import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.ConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ResourceManager;

/**
 * 時間で消滅可能なポップアップ
 */
public class Baloon extends JPanel {
	private JComponent component;

	/**
	 * EW is the width of the tail base, EH the tail length, and R the corner radius and padding.
	 */
	private static final int EW=7;
	private static final int EH=15;
	private static final int R=5;

	/** 各種生成量とコンポーネントの全幅、つまり枠の幅
	 * Sise, Pointは0, 0基準 */
	private Size innerSize;
	/** コンポーネントが配置されたベース位置
	 * (ベルーンの左上位置ではなく、ベルーンが指し示すポイント) */
	private Point point=Point.ZERO;
	private Shape shape;

	public Baloon() {
		this(null);//ダミー設定
	}

	public Baloon(JComponent component) {
		setLayout(null);
		setOpaque(false);
		setComponent(component);
	}

	/**
	 * タイトルから作成する自動クローズパネル
	 * @param component
	 * @param title
	 */
	public Baloon(JComponent component, String title ) {
		this( component, null, title );
	}

	/**
	 * 
	 * @param component
	 * @param icon
	 * @param title
	 */
	public Baloon(JComponent component, Icon icon, String title ) {
		this( createPanel(component, icon, title) );
	}
	
	/**
	 * Lays out the title label, in bold, beside a close button, and adds the given content after
	 * them with full weight and an inset of R above.
	 */
	private static JPanel createPanel(JComponent c, Icon icon, String title){
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GBContext d = new GBContext(2);
		JLabel l = new JLabel(title, icon, JLabel.LEFT);
		l.setFont(l.getFont().deriveFont(Font.BOLD));
		p.add(l, d.weightx(1).alignLeft().next());
		
		final Icon normalIcon = ResourceManager.getIcon("baloonClose.png",Baloon.class);
		final Icon hoverIcon = ResourceManager.getIcon("baloonCloseHover.png",Baloon.class);
		final JLabel b = new JLabel(normalIcon);
		b.addMouseListener( new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					b.setIcon(hoverIcon);
				}
				@Override
				public void mouseExited(MouseEvent e) {
					b.setIcon(normalIcon);
				}
				@Override
				public void mouseClicked(MouseEvent e) {
					// The event source is the close label; the enclosing Baloon is only made
					// invisible and stays in its parent.
					Baloon b = MySwingUtils.getAncestorOfClass(
							(JComponent)e.getSource(), Baloon.class);
					if ( b != null )
						b.setVisible( false );
				}
			});
		b.setBorder(null);
		p.add(b,d.insets(0, R,0, 0).next());
		
		p.add(c, d.weight(1,1).alignLeft().insets(R,0, 0, 0).next(2,1));
		return p;
	}

	public void setComponent(JComponent component) {
		removeAll();
		if (component != null)
			add(component);
		this.component = component;
	}

	/**
	 * コンポーネントやオフセットを更新する
	 */
	public void validateData(){
		if (component != null) {
			if (component instanceof JPanel)
				((JPanel)component).revalidate();
			// The child is sized to its preferred size, with revalidation before and after so that
			// its own layout follows the new size.
			innerSize = new Size(component.getPreferredSize());
			component.setSize(innerSize.toAwtRound());
			if (component instanceof JPanel)
				((JPanel)component).revalidate();
		} else {
			innerSize = Size.ZERO;
		}
		// Width is clamped to at least 8, even when there is no component, before the outline is
		// rebuilt.
		innerSize = innerSize.max(new Size(8, 0));
		layoutBaloon();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintBaloon((Graphics2D) g);
		g.setColor(Color.BLACK);
	}
	
	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
	}
	

	public void setPoint(Point point) {
		this.point=point;
	}
	/**
	 * ベルーンの外形となるIShape2Dを生成する
	 * コンポーネントのオフセットもここで更新
	 * @return 外形の境界
	 */
	public Rectangle layoutBaloon(){
		// Sise, Pointは0, 0基準
		org.jallerex.utils.geom.geom2d.Rectangle bounds = new org.jallerex.utils.geom.geom2d.Rectangle(Point.ZERO,new Size(getParent().getSize()));
		// Needs a parent, whose size is the area the bubble must stay within. The outline is built
		// around inner at the origin, with its edges pushed out by R, and then moved so that the
		// tail tip lands on point.
		org.jallerex.utils.geom.geom2d.Rectangle inner=new org.jallerex.utils.geom.geom2d.Rectangle(Point.ZERO,innerSize);
		CompoundConnector s = new CompoundConnector();
		/** 90度 */
		double r90=Math.toRadians(90);
		double hh=inner.getHeight();
		/** componentの基準位置に対するbaloonの基準位置 */
		Point offset=new Point(0,hh+R+EH);
		Point compOffset=new Point(R, R);
		// Flips when the space above is short. With a child 40 high, point.y must be at least
		// 15+10+40=65, so at y=50 the bubble goes below the point with its tail pointing up, and
		// the child moves down by EH.
		if((this.point.getY()-EH-2*R)-hh<0){//in case of upside-down
			compOffset=new Point(R,EH+R);
			offset=new Point(0,-(EH+R));
			s.add(new Arc(inner.getBottomLeft(),R,r90*2,r90));
			s.add(inner.getBottomEdge().move(new Point(0,R)));
			s.add(new Arc(inner.getBottomRight(),R,-r90,r90));
			s.add(inner.getRightEdge().swap().move(new Point(R,0)));
			s.add(new Arc(inner.getTopRight(),R,0,r90));
			if((this.point.getX()+inner.getWidth()+R)>bounds.getWidth()){
				//if component's right side is shown outside of screen--expand left side
				offset=new Point(inner.getWidth(),-(EH+R));
				Point a=inner.getTopRight().minus(0, EH+R);
				// If the point lies within R+1 of the parent's right edge, the tip shifts right by
				// d relative to the body, so the body moves left by d while the tip stays on the
				// point.
				double d=this.point.getX()+R+1-bounds.getWidth();
				if(d>0){
					a=a.plus(d,0);
					offset=offset.plus(d,0);
				}
				s.add(new Line(inner.getTopRight().minus(0,R),a));
				s.add(new Line(inner.getTopRight().minus(EW,R),inner.getTopLeft().minus(0,R)));
			}else{
				Point a=inner.getTopLeft().minus(0,EH+R);
				// Mirror case on the left: with point.x=2, d=3, so the body moves 3 to the right
				// and the left corner arc stays inside.
				double d=R-this.point.getX();
				if(d>0){
					a=a.minus(d,0);
					offset=offset.minus(d,0);
				}
				s.add(new Line(inner.getTopRight().minus(0,R),inner.getTopLeft().plus(EW,-R)));
				s.add(new Line(a,inner.getTopLeft().minus(0,R)));
			}
			s.add(new Arc(inner.getTopLeft(),R,r90,r90));
		}else{//normal case
			s.add(new Arc(inner.getTopLeft(), R, r90*2, -r90));
			s.add(inner.getTopEdge().move(new Point(0,-R)));
			s.add(new Arc(inner.getTopRight(), R , r90, -r90));
			s.add(inner.getRightEdge().move(new Point(R,0)));
			s.add(new Arc(inner.getBottomRight(),R, 0, -r90));
			// When the body would pass the parent's right edge, the tail is taken from the
			// bottom-right corner and the body hangs to the left of the point.
			if((this.point.getX()+inner.getWidth()+R)>bounds.getWidth()){
				offset=new Point(inner.getWidth(),hh+R+EH);
				Point a=inner.getBottomRight().plus(0, EH+R);
				double d=this.point.getX()+R+1-bounds.getWidth();
				if(d>0){
					a=a.plus(d,0);
					offset=offset.plus(d,0);
				}
				s.add(new Line(inner.getBottomRight().plus(0,R),a));
				s.add(new Line(inner.getBottomRight().plus(-EW,R),inner.getBottomLeft().plus(0,R)));
			}else{
				Point a=inner.getBottomLeft().plus(0,EH+R);
				double d=R-this.point.getX();
				if(d>0){
					a=a.minus(d,0);
					offset=offset.minus(d,0);
				}
				s.add(new Line(inner.getBottomRight().plus(0,R),inner.getBottomLeft().plus(EW,R)));
				s.add(new Line(a,inner.getBottomLeft().plus(0,R)));
			}
			s.add(new Arc(inner.getBottomLeft(), R, -r90, -r90));
		}
		if(this.component!=null){
			this.component.setLocation(compOffset.toAwtRound());
		}
		// offset is the tip's position in outline coordinates, so point minus offset is the move
		// that puts the tip on point.
		offset=point.minus(offset);
		IShape2D cs = new ConnectorShape(s,true).move(offset);
		org.jallerex.utils.geom.geom2d.Rectangle r=cs.getBoundingRect(false);
		java.awt.Point ul=r.getTopLeft().toAwtRound();
		setLocation(ul);
		// The panel covers the outline's bounding box plus R on the right and bottom, and the
		// outline is then shifted so that this box starts at 0,0.
		setSize(new Size(r.getBottomRight().minus(new Point(ul))).plus(R, R).toAwtCeil());
		cs=cs.move(new Point(ul).neg());
		this.shape=cs.toAwt();
		return shape.getBounds();
	}
	
	/**
	 * 全ての準備を終え、描画
	 * @param g
	 */
	protected void paintBaloon(Graphics2D g) {
		if (shape != null) {
			MySwingUtils.setAntialiasing(g, true);
			MySwingUtils.setTextAntialiasing(g, true);
			Paint p = g.getPaint();
			Color back = UIManager.getColor("ToolTip.background");
			// Shadow: the translucent fill is drawn at offsets 3, 2 and 1, so the overlaps darken
			// near the shape. The net translation returns to 0 before the real fill and the
			// outline are drawn.
			g.setColor(new Color(0, 0, 0, 64));
			g.translate(3,3);
			g.fill(shape);
			g.translate(-1, -1);
			g.fill(shape);
			g.translate(-1, -1);
			g.fill(shape);
			g.translate(-1, -1);
			g.setColor(back);
			g.fill(shape);
			g.setPaint(p);
			g.setColor(UIManager.getColor("Label.foreground"));
			g.draw(shape);
		}
	}
}
