package sdr.example;

import java.io.File;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import sdr.StaticDataRaceAnalysisView;

/**
 * Stands in for the Eclipse IDE, which hosts this plug-in but cannot run here.
 * It does the IDE's part and no more: each folder of Java sources named on the
 * command line becomes a Java project of the workspace, then a window shows
 * the view as the workbench would, until the window is closed.
 *
 */
public class ExampleHost implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		for (String folder : (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS)) {
			createJavaProject(new File(folder));
		}

		Display display = new Display();
		Shell window = new Shell(display);
		window.setText("Static Data Race Analysis");
		new StaticDataRaceAnalysisView().createPartControl(window);
		window.setSize(900, 1000);
		window.open();
		while (!window.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}

	/**
	 * Creates a Java project of the folder's name in the workspace, with the
	 * folder linked as its source folder and the running JDK as its library.
	 */
	public static IJavaProject createJavaProject(File folder) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getName());
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);

		IFolder source = project.getFolder("src");
		source.createLink(new Path(folder.getAbsolutePath()), IResource.REPLACE, null);

		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(source.getFullPath()),
				JavaCore.newLibraryEntry(new Path(System.getProperty("java.home")).append("lib/jrt-fs.jar"), null, null) },
				project.getFullPath().append("bin"), null);
		return javaProject;
	}
}
