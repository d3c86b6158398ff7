package com.jalravia.enduro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class UpdateGPXFilesListTask extends AsyncTask<Void, String, String>
{
	private TrackListArrayAdapter adapter = null;//UI adapter
	private Context context = null;
	private OnEventListener callback = null;
	private ArrayList<File> fileList= new ArrayList<File>();

	public UpdateGPXFilesListTask(TrackListArrayAdapter adapter, Context context, OnEventListener asyncResponse)
	{
		this.adapter = adapter;
		this.context = context;
		this.callback = asyncResponse;
	}

	private ArrayList<File> getfile(File dir,String ext)
	{
	    File listOfFiles[] = dir.listFiles();
	    if (listOfFiles != null && listOfFiles.length > 0) {
	        for (int i = 0; i < listOfFiles.length; i++)
	        {
	            if (listOfFiles[i].isDirectory())
	            {
	                getfile(listOfFiles[i], ext);
	            }
	            else
	            {
	                if (listOfFiles[i].getName().toLowerCase().endsWith(ext))
	                {
	                	if(listOfFiles[i].canRead() && !listOfFiles[i].getPath().equals(MyProperties.getInstance().gpxFilePath))
	                	{
	                		fileList.add(listOfFiles[i]);
	                	}
	                }
	            }
	        }           

	    }
	    return fileList;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		try //if error - end task with result
		{
			String cachePath = context.getCacheDir().getPath(); //exclude cache path
			ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>(adapter.list); //progress updates change adapter.list meanwhile
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			getfile(file, ".gpx");
			//now we have list of gpx, that are readable. Remove new or deleted. Sort rest
			
			File[] arrayFiles = fileList.toArray(new File[0]); //sort
			Arrays.sort(arrayFiles, new Comparator<Object>()
			{
		        public int compare(Object o1, Object o2)
		        {
		            if (((File) o1).lastModified() > ((File)o2).lastModified())
		                return -1;
		            else if (((File) o1).lastModified() < ((File)o2).lastModified())
		                return 1;
		           else
		                return 0;
		        }            
		    });
			
			//remove from adapter list deleted files, from the last one down so each removal keeps the indices after it

			for(int i=list.size()-1; i >= 0; --i)
			{
				boolean shouldRemove = true;
				for(int j=0; j < arrayFiles.length; ++j)
				{
					if(list.get(i).first.equalsIgnoreCase(arrayFiles[j].getPath()))
					{
						shouldRemove = false;
						break;
					}
				}
				
				if(shouldRemove && !list.get(i).first.startsWith(cachePath))
				{
					publishProgress(list.get(i).first, "-", Integer.toString(i), "");
				}
			}

			//remove from adapter list deleted files ~
			//add new files

			for(int i=0; i < arrayFiles.length; ++i)
			{
				boolean shouldAdd = true;
				for(int j=0; j < list.size(); ++j)
				{
					if(arrayFiles[i].getPath().equalsIgnoreCase(list.get(j).first))
					{
						shouldAdd = false;
						break;
					}
				}
				
				if(shouldAdd)
				{
					publishProgress(arrayFiles[i].getPath(), "+", Integer.toString(i), "");
				}
			}
			//add new files ~
		}
		catch (Exception ex)
		{
			//if error - end task
		}
		return "Task Completed.";
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		adapter.listTitle.setText(adapter.context.getString(R.string.trackList));

		try //if error - just end
		{
			if(callback != null)
				callback.onFinished(result);//notify UI that file loading completed
		}
		catch(Exception e){}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		adapter.listTitle.setText(adapter.context.getString(R.string.trackList) + "(" + adapter.context.getString(R.string.loadingTrack) + ")");
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);
		try //if error - skip this file
		{
			int index = Integer.parseInt(values[2]);
			if(values[1].equalsIgnoreCase("+"))
			{
				adapter.list.add(index, new Pair<String, String>(values[0], values[3]));
				adapter.notifyDataSetChanged();
			}
			else //remove
			{
				adapter.list.remove(index);
				adapter.notifyDataSetChanged();
			}
		}
		catch(Exception e){}
	}
}
