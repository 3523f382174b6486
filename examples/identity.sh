#!/bin/sh
# Example solution: reads "rows cols", then all rows*cols*3 channel values, and only then
# writes them back unchanged. The tester writes the whole image before it reads and never
# closes the pipe, so a solution that streams would deadlock on a real-size image.
read rows cols
values=$(head -n $((rows * cols * 3)))
printf '%s\n' "$values"
