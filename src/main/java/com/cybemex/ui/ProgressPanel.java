package com.cybemex.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.cybemex.qif.BaseWriter;
import com.cybemex.io.Finishable;

// shows a progress bar while a read worker runs
// awaitResult waits until the worker has finished and closed the writer
public final class ProgressPanel extends JPanel implements PropertyChangeListener {
	private JProgressBar progressBar=null;
	private ReadWorker worker;
	public JFrame dialog=null;
	
    public ProgressPanel( Container c, ReadWorker r, BaseWriter b, LogTextPane log, Finishable pd ){
        super( new BorderLayout() );
         
        this.worker = r;
        
        // Without a container no window or bar is built; the worker still runs and progress events
        // are ignored.
        if( c != null ){
	        //Create a progress bar
	        progressBar = new JProgressBar( 0, 100 );
	        progressBar.setValue( 0 );
	        progressBar.setStringPainted( true );
        
	        //Create a panel holding the bar
	        JPanel panel = new JPanel();
	        panel.add( progressBar );
	        add( panel, BorderLayout.PAGE_START );
        
	        setBorder( BorderFactory.createEmptyBorder( 20, 20, 20, 20 ));
	        
	         //Create and set up the window.
	        dialog = new JFrame( "Reading file                            " );
	        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	        dialog.setResizable( false );
	        
	        setOpaque( true ); //content panes must be opaque
	        
	        dialog.setContentPane( this );
	        Dimension minimumSize = new Dimension( 300, 110 );
	        
	        dialog.setMinimumSize( minimumSize );
	
	        // center window
	        Dimension d = c.getSize();
	        Point loc = c.getLocation();
	        // An unsized container gets no location, icon or visible window.
	        if( d.width > 0 && d.height > 0 ){
	        	 dialog.setLocation( loc.x + (d.width - minimumSize.width) / 2, loc.y + (d.height - minimumSize.height) / 2 );
	        	
	        	if( c instanceof JFrame )
	        		dialog.setIconImage(((JFrame)c).getIconImage());
	
	        	// Indeterminate until the first progress event arrives; set before the window shows,
	        	// so no paint sees the bar half switched when this runs off the event thread.
	        	progressBar.setIndeterminate( true );
	        	
	        	//Display the window
	        	dialog.pack();
	        	dialog.setVisible( true );
	        }     
        }
        worker.addPropertyChangeListener( this );
        worker.progressPanel = this;
        worker.data = pd;
        // The writer is static, so it is shared by every ReadWorker and the last panel built sets
        // it.
        ReadWorker.writer = b;
		worker.execute();
    }
    
    public final Integer[] awaitResult(){
		Integer[] result = null;
		try {
			// Off the event thread this first waits until done() has closed the writer; on it, done()
			// runs only after this returns, so get() waits for the reader alone, blocking the UI.
			if( !SwingUtilities.isEventDispatchThread() ) worker.closed.await();
			// Any failure is printed and null is returned, so callers must handle a null result.
			result = worker.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch( Exception e ){
			e.printStackTrace();
		}
		
		// remove this gadget
		System.out.println( "        removing progressbar" );
		// The dialog is disposed even when the worker failed.
		if( dialog != null ) dialog.dispose();
		dialog = null;
		System.out.println( "        removed progessbar" );
		return result;
    }

    @Override
    public final void propertyChange( PropertyChangeEvent evt ) {
        // An identity compare that relies on the property name being the same interned literal the
        // worker fires.
        if( "progress" == evt.getPropertyName() ){
        	if( progressBar!=null ){
        		int progress = ((Integer)evt.getNewValue()).intValue();
        		progressBar.setIndeterminate( false );
        		progressBar.setValue( progress );
        	}
        }
    }
    
    public final JProgressBar getProgressBar(){ return progressBar; }

 }
